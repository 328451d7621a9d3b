/*
 * Runs the DSL end to end against H2: schema versioning on open, table management, inserts with
 * defaults and generated ids, typed read-back of every column kind, filtered, sorted and paged
 * selects, counts, updates, deletes, raw parameterised SQL, ALTER TABLE and statement logging.
 * Each test opens its own in-memory database through openDatabase, whose default onCreate creates
 * Every, so no rows carry over between tests. Two private extensions keep fixtures short: one
 * inserts rows by i, the other projects a query onto i, and most expected lists below are traced
 * through them.
 */
package cn.valtetro.sqldsl

import cn.valtetro.sqldsl.column.IntegerColumnType
import cn.valtetro.sqldsl.column.LongColumnType
import cn.valtetro.sqldsl.database.SqlColumnValue
import cn.valtetro.sqldsl.database.h2.H2Database
import cn.valtetro.sqldsl.sql.SQLAlterTable
import cn.valtetro.sqldsl.sql.SQLExpression
import cn.valtetro.sqldsl.sql.SQLWhere
import cn.valtetro.sqldsl.sql.SortType
import cn.valtetro.sqldsl.sql.and
import cn.valtetro.sqldsl.sql.eq
import cn.valtetro.sqldsl.sql.greater
import cn.valtetro.sqldsl.sql.greaterEq
import cn.valtetro.sqldsl.sql.inList
import cn.valtetro.sqldsl.sql.less
import cn.valtetro.sqldsl.sql.lessEq
import cn.valtetro.sqldsl.sql.like
import cn.valtetro.sqldsl.sql.notInList
import cn.valtetro.sqldsl.sql.notLike
import cn.valtetro.sqldsl.sql.or
import cn.valtetro.sqldsl.table.Table
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.core.config.Configurator
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class H2DatabaseTest {

    /**
     * Each value v becomes a row with i = v and l = v * 10, so later filters on l see 10, 20, 30
     * and so on; other columns keep their defaults.
     */
    private fun H2Database.insertI(vararg values: Int) =
        values.forEach { value -> insert(Every.newRow { it[Every.i] = value; it[Every.l] = value * 10L }) }

    /**
     * Returns the i values of matching rows in the order the select yields them; passing null or
     * an empty expression selects every row.
     */
    private fun H2Database.iOf(where: SQLExpression?) = select(Every, where).map { it[Every.i] }

    @Test
    fun openVersionsTheSchema() {
        val calls = mutableListOf<String>()
        val name = "versions"
        // All four opens share one named database: the first runs onCreate, and reopening at the
        // same version runs neither callback.
        openDatabase(1, name, { _, from, to -> calls += "upgrade $from->$to" }) { calls += "create" }
        openDatabase(1, name, { _, from, to -> calls += "upgrade $from->$to" }) { calls += "create" }
        // Raising the version from 1 to 3 calls onUpgrade once with from = 1 and to = 3, not once
        // per step; the second open at 3 adds nothing.
        openDatabase(3, name, { _, from, to -> calls += "upgrade $from->$to" }) { calls += "create" }
        openDatabase(3, name, { _, from, to -> calls += "upgrade $from->$to" }) { calls += "create" }
        assertEquals(listOf("create", "upgrade 1->3"), calls)
        // Opening below the stored version (2 after 3) is rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { openDatabase(2, name) }
    }

    @Test
    fun manageTables() {
        val db = openDatabase()
        // An anonymous Table subclass defines a second table beside the Every table that
        // openDatabase creates.
        val other = object : Table("other") {
            val a = integer("a")
        }
        assertFalse(db.tableExists(other))
        db.createTable(other)
        assertTrue(db.tableExists(other))
        // The expected names are upper-case because H2 folds unquoted identifiers, and a
        // SYSTEM_TABLE_SCHEMA table is expected alongside the user tables.
        assertTrue(db.metadata.getTableNames().containsAll(listOf("EVERY", "OTHER", "SYSTEM_TABLE_SCHEMA")))
        db.dropTable(other)
        assertFalse(db.tableExists(other))
    }

    @Test
    fun insertTakesDefaultsAndReturnsTheId() {
        val db = openDatabase()
        // The first insert returns 1; the next call returns id 2 although the row set id to 9, so
        // the explicit auto-increment value is not what comes back.
        assertEquals(1, db.insert(Every.newRow { it[Every.i] = 5 }))
        assertEquals(2L, db.insertAndGetId(Every.newRow { it[Every.id] = 9L }))
        val keyed = object : Table("keyed") {
            // Here the key column is named no rather than id, and insertAndGetId still returns the
            // generated key of the second row, 2.
            val no = long("no").primaryKey().autoIncrement()
            val a = integer("a")
        }
        db.createTable(keyed)
        db.insert(keyed.newRow { it[keyed.a] = 1 })
        assertEquals(2L, db.insertAndGetId(keyed.newRow { it[keyed.a] = 2 }))
        val first = db.selectAll(Every).first()
        assertEquals(1L, first[Every.id])
        // Columns never set come back with their declared defaults: l reads -1, cu the list
        // ["none"], and nn, declared notNull(42), reads 42.
        assertEquals(-1L, first[Every.l])
        assertEquals(listOf("none"), first[Every.cu])
        assertEquals(42, first[Every.nn])
    }

    @Test
    fun everyColumnTypeReadsBack() {
        val db = openDatabase()
        // Values probe edges: 300 exceeds a byte but fits a short, 70000 exceeds a short,
        // 5_000_000_000 exceeds an int, "héllo" is exactly v's five-character limit with a
        // non-ASCII letter, and the dates fall on a leap day.
        val values = mapOf(
            Every.b to 7.toByte(), Every.s to 300.toShort(), Every.i to 70000, Every.l to 5_000_000_000L,
            Every.f to 1.5f, Every.d to 2.25, Every.dec to BigDecimal("12.34"), Every.ch to 'x',
            Every.c to "abc", Every.v to "héllo", Every.t to "long text", Every.j to mapOf("k" to "v"),
            Every.cu to listOf("a", "b"), Every.bo to true, Every.e to Color.Green,
            Every.da to LocalDate.of(2024, 2, 29), Every.dt to LocalDateTime.of(2024, 2, 29, 13, 45, 10),
            Every.n to "maybe", Every.nn to 3
        )
        db.insert(Every.newRow { row ->
            values.forEach { (column, value) -> row[column] = value }
            // The byte array stays out of the map because arrays compare by identity; it is
            // checked by content below.
            row[Every.bl] = byteArrayOf(1, 2, 3)
        })
        val read = db.selectAll(Every).single()
        // The column name is the assertion message, so a failure names the column that did not
        // round-trip.
        values.forEach { (column, value) -> assertEquals(value, read[column], column.columnName) }
        assertContentEquals(byteArrayOf(1, 2, 3), read[Every.bl])
    }

    @Test
    fun varcharPastItsLengthIsRefused() {
        val db = openDatabase()
        // v is varchar(5), so the seven-character "toolong" makes insert throw, and the count of 0
        // shows no row was written.
        assertFailsWith<IllegalArgumentException> { db.insert(Every.newRow { it[Every.v] = "toolong" }) }
        assertEquals(0, db.count(Every))
    }

    @Test
    fun queryWithExpressions() {
        val db = openDatabase()
        db.insertI(1, 2, 3, 4)
        db.insert(Every.newRow { it[Every.i] = 5; it[Every.l] = 50L; it[Every.v] = "abc"; it[Every.cu] = listOf("x", "y") })
        assertEquals(listOf(2), db.iOf(Every.i eq 2))
        assertEquals(listOf(1, 3), db.iOf(Every.i inList listOf(1, 3)))
        assertEquals(listOf(2, 4, 5), db.iOf(Every.i notInList listOf(1, 3)))
        // Row 5 alone has a non-default cu, stored comma-joined as "x,y", so the pattern "x,%"
        // matches only it.
        assertEquals(listOf(5), db.iOf(Every.cu like "x,%"))
        // Rows 1 to 4 keep the default v, which does not start with "a", so notLike keeps them and
        // drops "abc".
        assertEquals(listOf(1, 2, 3, 4), db.iOf(Every.v notLike "a%"))
        assertEquals(listOf(1, 2), db.iOf(Every.i less 3))
        assertEquals(listOf(1, 2, 3), db.iOf(Every.i lessEq 3))
        // l is ten times i for rows 1 to 4 and row 5 sets l = 50 itself, so l > 30 selects i 4 and
        // 5, while l >= 30 adds i 3.
        assertEquals(listOf(4, 5), db.iOf(Every.l greater 30L))
        assertEquals(listOf(3, 4, 5), db.iOf(Every.l greaterEq 30L))
        // Infix calls associate left, so the right side reads (i > 3) and (l < 50): row 4 (l 40)
        // passes, row 5 (l 50) does not, and or adds row 1.
        assertEquals(listOf(1, 4), db.iOf((Every.i eq 1) or (Every.i greater 3 and (Every.l less 50L))))
        // An empty expression adds no filter, so all five rows come back.
        assertEquals(listOf(1, 2, 3, 4, 5), db.iOf(SQLExpression.empty()))
    }

    @Test
    fun whereSortsAndLimits() {
        val db = openDatabase()
        db.insertI(3, 1, 5, 2, 4)
        // The filter i > 1 leaves 2, 3, 4, 5; descending order gives 5, 4, 3, 2; limit(1, 2) skips
        // one and takes two, giving 4, 3.
        val where = SQLWhere(Every.i greater 1).sort(Every.i, SortType.Desc).limit(1, 2)
        assertEquals(listOf(4, 3), db.iOf(where))
        // Rows went in as 3, 1, 5, 2, 4; sorting on l, ten times i, returns them in i order.
        assertEquals(listOf(1, 2, 3, 4, 5), db.iOf(SQLWhere(SQLExpression.empty()).sort(Every.l, SortType.Asc)))
    }

    @Test
    fun countUpdateDelete() {
        val db = openDatabase()
        db.insertI(1, 2, 3, 4)
        // Only rows 3 and 4 satisfy i > 2.
        assertEquals(2, db.count(Every, Every.i greater 2))
        // One row changes (i from 2 to 20), and the next assertion shows its id is still 2, so the
        // id 99 in the new row is not written.
        assertEquals(1, db.update(Every.newRow { it[Every.id] = 99L; it[Every.i] = 20 }, Every.i eq 2))
        assertEquals(listOf(1L to 1, 2L to 20), db.select(Every, Every.i lessEq 20 and (Every.i notInList listOf(3, 4)))
            .map { it[Every.id] to it[Every.i] })
        // deleteById is given the fetched row itself and removes exactly that row.
        val first = db.select(Every, Every.i eq 1).single()
        assertEquals(1, db.deleteById(first))
        assertEquals(1, db.deleteWhere(Every, Every.i eq 20))
        // A null filter lists the survivors, rows 3 and 4.
        assertEquals(listOf(3, 4), db.iOf(null))
        assertEquals(2, db.deleteAll(Every))
        assertEquals(0, db.count(Every))
    }

    @Test
    fun rawSqlBindsParameters() {
        val db = openDatabase()
        db.insertI(1, 2)
        // Parameters bind in order: i becomes 7 where l = 20, the row inserted with i 2, so one
        // row changes.
        val changed = db.executeUpdate("UPDATE every SET i = ? WHERE l = ?",
            arrayOf<SqlColumnValue<*>?>(SqlColumnValue(IntegerColumnType(), 7), SqlColumnValue(LongColumnType(), 20L)))
        assertEquals(1, changed)
        val rows = db.executeQuery("SELECT i FROM every WHERE i > ?", listOf(SqlColumnValue(IntegerColumnType(), 1)))
        // executeQuery yields one map per row keyed by the column label as H2 reports it,
        // upper-case I.
        assertEquals(listOf(mapOf<String, Any>("I" to 7)), rows)
    }

    @Test
    fun alterAddsAndDropsColumns() {
        val db = openDatabase()
        // A second Table object named "every" only supplies column definitions for ALTER; it is
        // never created.
        val extra = object : Table("every") {
            val a = integer("a")
            val z = varchar("z", 4).nullable()
        }
        // Reads the live column list from H2's information_schema, where the table name is stored
        // upper-case.
        val columnNames = { db.executeQuery("SELECT column_name FROM information_schema.columns WHERE table_name = 'EVERY'").map { it.values.single() } }
        db.alter(Every, SQLAlterTable.addColumn(extra.a, extra.z))
        assertTrue(columnNames().containsAll(listOf("A", "Z")))
        // Columns can be dropped by definition or by name string; afterwards the count again
        // equals Every's declared columns.
        db.alter(Every, SQLAlterTable.dropColumn(extra.a), SQLAlterTable.dropColumn("z"))
        assertEquals(Every.columns.size, columnNames().size)
    }

    @Test
    fun statementsAreLogged() {
        val db = openDatabase()
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // The expected lines have the "[LEVEL] message" shape that LogUtils.println writes to
        // stdout, so stdout is captured in a buffer and restored in finally.
        System.setOut(PrintStream(out, true))
        try {
            // The statement logger is raised to DEBUG only around the insert and reset to ERROR in
            // finally, so the level does not outlast this test.
            Configurator.setLevel("druid.sql.Statement", Level.DEBUG)
            db.insert(Every.newRow { it[Every.i] = 12345 })
        } finally {
            Configurator.setLevel("druid.sql.Statement", Level.ERROR)
            System.setOut(stdout)
        }
        val log = out.toString()
        // The INFO line carries the parameterised INSERT and an elapsed time in ms; the VERBOSE
        // line shows 12345 inlined, matched without crossing into the next bracketed prefix.
        assertTrue(Regex("""\[INFO] executeUpdate sql: INSERT INTO every .*\(\d+ms\)""").containsMatchIn(log), log)
        assertTrue(Regex("""\[VERBOSE] insert into every[^\[]*values \(12345,""").containsMatchIn(log), log)
    }
}
