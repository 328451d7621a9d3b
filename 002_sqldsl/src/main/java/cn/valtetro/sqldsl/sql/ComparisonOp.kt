/*
 * Renders an ordered comparison as "column op ?" and binds the compared value, typed by the
 * column, as its single argument.
 */
package cn.valtetro.sqldsl.sql

import cn.valtetro.sqldsl.column.Column
import cn.valtetro.sqldsl.database.SqlColumnValue

class ComparisonOp<T>(
        private val expr: Column<T>,
        private val value: T,
        private val op: String
) : SQLExpression() {

    override fun toSQLBuilder(): String {
        return StringBuilder().apply {
            append(expr.columnName)
            // For example, op "<=" on column age gives "age <= ?".
            append(" $op ?")
        }.toString()
    }

    override fun bindArgs(): List<SqlColumnValue<*>> {
        return listOf(SqlColumnValue(expr.columnType, value))
    }

}
