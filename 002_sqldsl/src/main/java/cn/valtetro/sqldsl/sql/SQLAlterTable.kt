/*
 * Base for ALTER TABLE clauses, whose factories build AddColumn or DropColumn and reduce column
 * objects to names when dropping.
 */
package cn.valtetro.sqldsl.sql

import cn.valtetro.sqldsl.column.Column

abstract class SQLAlterTable {

    abstract fun toSQLBuilder(): String

    companion object {

        /**
         * 增加
         */
        fun addColumn(vararg column: Column<*>): SQLAlterTable {
            return AddColumn(column)
        }

        /**
         * 删除
         */
        fun dropColumn(vararg column: Column<*>): SQLAlterTable {
            // Only names are kept, so dropping Columns or dropping their name strings gives the
            // same clause.
            val names = column.map { it.columnName }
            return DropColumn(names)
        }

        /**
         * 删除
         */
        fun dropColumn(vararg columnName: String): SQLAlterTable {
            return DropColumn(columnName.toList())
        }

    }

}
