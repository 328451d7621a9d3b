package cn.valtetro.sqldsl.example

import cn.valtetro.sqldsl.table.Table

/**
 * The file is named after the table: the processor writes TBook and BookDao from it.
 */
object Book : Table("book") {
    val id = long("id").primaryKey().autoIncrement()
    val title = varchar("title", 100)
    val pages = integer("pages").default(100)
}
