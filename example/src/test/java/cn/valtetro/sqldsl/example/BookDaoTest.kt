/*
 * Checks the generated TBook data class and BookDao against a fresh in-memory H2 database per
 * test, installed as the shared Database.instance before each test runs.
 */
package cn.valtetro.sqldsl.example

import cn.valtetro.sqldsl.database.Database
import cn.valtetro.sqldsl.database.h2.H2Database
import cn.valtetro.sqldsl.sql.eq
import cn.valtetro.sqldsl.sql.greater
import java.util.Properties
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BookDaoTest {

    companion object {
        /**
         * Gives each test its own database name, so generated ids start at 1 in every test.
         */
        private var databaseCount = 0
    }

    @BeforeTest
    fun openDatabase() {
        val config = Properties()
        config["spring.datasource.driverClassName"] = "org.h2.Driver"
        config["spring.datasource.url"] = "jdbc:h2:mem:book${++databaseCount};DB_CLOSE_DELAY=-1"
        config["spring.datasource.username"] = "sa"
        config["spring.datasource.password"] = ""
        Database.instance = H2Database(config, 1, { it.createTable(Book) })
    }

    @Test
    fun dataClassHoldsTheColumnsWithTheirDefaults() {
        // The defaults come from Book: id -1, an empty title, and pages 100 from default(100).
        assertEquals("TBook(id=-1, title=, pages=100)", TBook().toString())
    }

    @Test
    fun daoCallsRunAgainstTheDatabase() {
        assertTrue(BookDao.insert(TBook(title = "a", pages = 10)))
        assertTrue(BookDao.insert(TBook(title = "b", pages = 20)))
        // findOne maps the single matching row to TBook and returns null when nothing matches.
        assertEquals(TBook(2, "b", 20), BookDao.findOne(Book.title eq "b"))
        assertNull(BookDao.findOne(Book.title eq "c"))
        assertEquals(listOf("b"), BookDao.findPage(Book.pages greater 10).map { it.title })
        assertEquals(2, BookDao.findPage().size)
        assertEquals(1, BookDao.count(Book.pages greater 10))
        // delete returns the number of rows removed.
        assertEquals(1, BookDao.delete(Book.id eq 1L))
        assertEquals(listOf(TBook(2, "b", 20)), BookDao.findPage())
    }

    @Test
    fun insertAndGetIdWritesTheNewId() {
        BookDao.insert(TBook(title = "first"))
        val book = TBook(title = "second")
        assertTrue(BookDao.insertAndGetId(book))
        assertEquals(2L, book.id)
    }

    @Test
    fun insertOrUpdateInsertsNewAndUpdatesStored() {
        BookDao.insertOrUpdate(TBook(title = "new", pages = 5))
        BookDao.insertOrUpdate(TBook(id = 1, title = "changed", pages = 6))
        // An id that matches no stored row leads to an insert with the next generated id, 2, not
        // 7, and pages falls back to 100.
        BookDao.insertOrUpdate(TBook(id = 7, title = "unknown id"))
        assertEquals(listOf(TBook(1, "changed", 6), TBook(2, "unknown id", 100)), BookDao.findPage())
    }

    @Test
    fun updateWritesOnlyTheListedColumns() {
        BookDao.insert(TBook(title = "old", pages = 5))
        // The column list limits the update to title, so pages keeps 5 although the TBook holds
        // 99.
        assertEquals(1, BookDao.update(TBook(title = "new", pages = 99), Book.id eq 1L, listOf(Book.title)))
        assertEquals(TBook(1, "new", 5), BookDao.findOne(Book.id eq 1L))
    }
}
