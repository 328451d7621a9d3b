/*
 * Renders an equality test as "column = ?" and binds the compared value with the column's type, so
 * the value is kept out of the SQL text.
 */
package cn.valtetro.sqldsl.sql

import cn.valtetro.sqldsl.column.Column
import cn.valtetro.sqldsl.database.SqlColumnValue

class EqOp<T>(
        private val expr: Column<T>,
        private val value: T
) : SQLExpression() {

    override fun toSQLBuilder(): String {
        return StringBuilder().apply {
            append(expr.columnName)
            append(" = ?")
        }.toString()
    }

    override fun bindArgs(): List<SqlColumnValue<*>> {
        return listOf(SqlColumnValue(expr.columnType, value))
    }

}
