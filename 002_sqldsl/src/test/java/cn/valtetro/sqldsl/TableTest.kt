/*
 * Checks table definitions without a database: Every's name, key, column count and row defaults,
 * duplicate column rejection, and how and and or combine expressions into SQL text and ordered
 * bind arguments.
 */
package cn.valtetro.sqldsl

import cn.valtetro.sqldsl.sql.SQLExpression
import cn.valtetro.sqldsl.sql.and
import cn.valtetro.sqldsl.sql.eq
import cn.valtetro.sqldsl.sql.or
import cn.valtetro.sqldsl.table.Table
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame

class TableTest {

    @Test
    fun defineTable() {
        assertEquals("every", Every.tableName)
        assertSame<Any?>(Every.id, Every.primaryKey)
        assertSame<Any?>(Every.id, Every.autoIncColumn)
        assertEquals(21, Every.columns.size)
        val row = Every.newRow()
        assertEquals(-1, row[Every.i])
        assertEquals(listOf("none"), row[Every.cu])
        assertEquals(emptyMap(), row[Every.j])
        // Assigning null to nn, declared notNull(42), reads back 42 rather than null.
        row[Every.nn] = null
        assertEquals(42, row[Every.nn])
        assertEquals(true, Every.n.columnType.nullable)
    }

    @Test
    fun repeatedColumnNameThrows() {
        val table = object : Table("twice") {
            val a = integer("a")
        }
        assertFailsWith<DuplicateColumnException> { table.varchar("a", 3) }
    }

    @Test
    fun andOrDropAnEmptySide() {
        val a = Every.i eq 1
        val b = Every.v eq "x"
        assertSame(a, SQLExpression.empty() and a)
        assertSame(a, a or SQLExpression.empty())
        // The right side reduces to a alone, so the SQL has three placeholders and binds 1, "x", 1
        // in that order.
        val both = (a and b) or (SQLExpression.empty() and a)
        assertEquals("((i = ?) AND (v = ?)) OR (i = ?)", both.toSQLBuilder())
        assertEquals(listOf(1, "x", 1), both.bindArgs().map { it.value })
    }
}
