/*
 * Renders the drop part from column names, for example "DROP IF EXISTS a, b".
 */
package cn.valtetro.sqldsl.sql

internal class DropColumn(
        val columns: Collection<String>
) : SQLAlterTable() {

    override fun toSQLBuilder(): String {
        return "DROP IF EXISTS " + columns.joinToString(", ")
    }

}
