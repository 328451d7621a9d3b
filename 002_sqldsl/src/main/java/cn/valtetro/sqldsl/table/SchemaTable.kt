package cn.valtetro.sqldsl.table

import cn.valtetro.sqldsl.column.Column

/**
 * 表结构管理表(可用来进行版本管理)
 *
 * 结构:
 * * version [columnint] 结构版本
 */
object SchemaTable : Table("system_table_schema") {

    /**
     * Declared with a default of 0, usable as the starting schema version.
     */
    val version: Column<Int> = integer("version").default(0)

}
