/*
 * Renders a LIKE or NOT LIKE test with the pattern as its one bind argument.
 */
package cn.valtetro.sqldsl.sql

import cn.valtetro.sqldsl.column.Column
import cn.valtetro.sqldsl.column.CustomColumnType
import cn.valtetro.sqldsl.database.SqlColumnValue

class LikeOp<T>(
        val expr: Column<T>,
        val pattern: String,
        val isLike: Boolean
) : SQLExpression() {

    override fun toSQLBuilder(): String {
        return StringBuilder().apply {
            val op = if (isLike) " LIKE " else " NOT LIKE "
            append(expr.columnName)
            append(op).append("?")
        }.toString()
    }

    override fun bindArgs(): List<SqlColumnValue<*>> {
        // A CustomColumnType is unwrapped to its inner columnType, so the String pattern binds
        // with the wrapped type rather than the column's custom mapped type.
        return listOf(SqlColumnValue(expr.columnType.let {
            if (it is CustomColumnType<*, *>) {
                it.columnType
            } else {
                it
            }
        }, pattern))
    }

}
