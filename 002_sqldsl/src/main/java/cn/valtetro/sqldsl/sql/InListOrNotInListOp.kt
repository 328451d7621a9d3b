/*
 * Renders "column IN (?,?,...)" or NOT IN, with one placeholder for each list element, and binds
 * each element with the column's type in the same order.
 */
package cn.valtetro.sqldsl.sql

import cn.valtetro.sqldsl.column.Column
import cn.valtetro.sqldsl.database.SqlColumnValue

class InListOrNotInListOp<T>(
        val expr: Column<T>,
        val list: Iterable<T>,
        val isInList: Boolean
) : SQLExpression() {

    override fun toSQLBuilder(): String {
        return StringBuilder().apply {
            val op = if (isInList) " IN " else " NOT IN "
            append(expr.columnName)
            append(op).append("(")
            // An empty list yields "IN ()" with no bind arguments.
            append(list.joinToString(",") { "?" })
            append(")")
        }.toString()
    }

    override fun bindArgs(): List<SqlColumnValue<*>> {
        return list.map { SqlColumnValue(expr.columnType, it) }
    }

}
