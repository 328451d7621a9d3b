/*
 * Runs the generated BookDao against an in-memory H2 database: it installs a version-1 H2Database
 * as Database.instance, then inserts, upserts, updates, queries, counts and deletes books,
 * printing each result.
 */
package cn.valtetro.sqldsl.example

import cn.valtetro.sqldsl.database.Database
import cn.valtetro.sqldsl.database.h2.H2Database
import cn.valtetro.sqldsl.sql.SQLWhere
import cn.valtetro.sqldsl.sql.SortType
import cn.valtetro.sqldsl.sql.eq
import cn.valtetro.sqldsl.sql.greater
import cn.valtetro.sqldsl.sql.like
import java.util.Properties

fun main() {
    val config = Properties().apply {
        setProperty("spring.datasource.driverClassName", "org.h2.Driver")
        setProperty("spring.datasource.url", "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1")
        setProperty("spring.datasource.username", "sa")
        setProperty("spring.datasource.password", "")
    }
    // Version 1 of the schema: a fresh database gets its tables in onCreate
    Database.instance = H2Database(config, 1, { it.createTable(Book) })

    val book = TBook(title = "Kotlin in Action", pages = 360)
    // insertAndGetId writes the generated id back into book, so later calls can filter on book.id.
    BookDao.insertAndGetId(book)
    println("insertAndGetId -> $book")
    println("insert -> " + BookDao.insert(TBook(title = "H2 Basics")))
    BookDao.insertOrUpdate(TBook(title = "Druid Notes", pages = 50))
    // book now carries a stored id, so insertOrUpdate updates that row to 400 pages instead of
    // inserting.
    BookDao.insertOrUpdate(book.copy(pages = 400))
    // Only title is written, so pages stays 400 and the 1 in the copy is ignored.
    BookDao.update(book.copy(title = "Kotlin in Action, 2nd ed.", pages = 1), Book.id eq book.id, listOf(Book.title))
    println("findOne -> " + BookDao.findOne(Book.id eq book.id))
    println("findPage -> " + BookDao.findPage(SQLWhere(Book.pages greater 60).sort(Book.title, SortType.Asc)))
    println("count -> " + BookDao.count())
    println("delete -> " + BookDao.delete(Book.title like "H2%"))
    println("count -> " + BookDao.count())
}
