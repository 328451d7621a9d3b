/*
 * Joins sub-expressions with AND, each in parentheses to keep inner precedence, and concatenates
 * their bind arguments in placeholder order.
 */
package cn.valtetro.sqldsl.sql

import cn.valtetro.sqldsl.database.SqlColumnValue

class AndOp(private val expressions: List<SQLExpression>) : SQLExpression() {

    override fun toSQLBuilder(): String {
        return expressions.joinToString(" AND ") { "(" + it.toSQLBuilder() + ")" }
    }

    override fun bindArgs(): List<SqlColumnValue<*>> {
        return expressions.flatMap { it.bindArgs() }
    }

}
