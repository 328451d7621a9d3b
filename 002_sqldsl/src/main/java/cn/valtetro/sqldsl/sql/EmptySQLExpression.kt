/*
 * A no-op condition with no SQL text and no bind arguments, which the and/or helpers discard.
 */
package cn.valtetro.sqldsl.sql

import cn.valtetro.sqldsl.database.SqlColumnValue

internal class EmptySQLExpression : SQLExpression() {

    override fun toSQLBuilder(): String {
        return ""
    }

    override fun bindArgs(): List<SqlColumnValue<*>> {
        return listOf()
    }

}
