/*
 * Base for WHERE conditions: toSQLBuilder gives text with "?" placeholders, and bindArgs gives
 * their values in matching order.
 */
package cn.valtetro.sqldsl.sql

import cn.valtetro.sqldsl.database.SqlColumnValue

abstract class SQLExpression {

    abstract fun toSQLBuilder(): String

    abstract fun bindArgs(): List<SqlColumnValue<*>>

    companion object {
        fun empty(): SQLExpression {
            return EmptySQLExpression()
        }
    }

}
