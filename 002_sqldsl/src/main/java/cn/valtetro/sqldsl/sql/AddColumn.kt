/*
 * Renders the ADD part of an ALTER TABLE, writing each column as its name, its SQL type and a
 * constraint chosen from the column's kind and nullability.
 */
package cn.valtetro.sqldsl.sql

import cn.valtetro.sqldsl.column.Column
import cn.valtetro.sqldsl.column.PrimaryKey

internal class AddColumn(
        val columns: Array<out Column<*>>
) : SQLAlterTable() {

    override fun toSQLBuilder(): String {
        return StringBuilder().apply {
            append("ADD (")
            columns.forEachIndexed { index, column ->
                if (index > 0) {
                    append(", ")
                }
                append(column.columnName)
                append(" ")
                append(column.columnType.sqlType())
                // A PrimaryKey gets PRIMARY KEY, plus AUTO_INCREMENT when flagged, and skips the
                // NULL check; two plain columns a and b give "ADD (a <type> NOT NULL, b <type>
                // NULL)".
                if (column is PrimaryKey<*>) {
                    append(" PRIMARY KEY")
                    if (column.isAutoIncrement) {
                        append(" AUTO_INCREMENT")
                    }
                } else if (column.columnType.nullable) {
                    append(" NULL")
                } else {
                    append(" NOT NULL")
                }
            }
            append(")")
        }.toString()
    }

}
