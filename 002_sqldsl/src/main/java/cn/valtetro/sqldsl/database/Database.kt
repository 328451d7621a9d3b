/*
 * Abstract database backend that table and query code reaches through the shared `instance`, which
 * must be assigned before any use. Subclasses supply metadata, raw SQL execution with typed bind
 * arguments, and row-level CRUD over `Table` definitions. The no-argument and `Collection`
 * overloads of `executeUpdate` and `executeQuery` all forward to the array-based abstract methods,
 * so a backend implements only those two.
 */
package cn.valtetro.sqldsl.database

import cn.valtetro.sqldsl.sql.SQLExpression
import cn.valtetro.sqldsl.table.Table

abstract class Database {

    abstract val metadata: DatabaseMetaData
    abstract fun tableExists(table: Table): Boolean

    abstract fun executeUpdate(sql: String, bindArgs: Array<SqlColumnValue<*>?>?): Int
    fun executeUpdate(sql: String): Int =
        executeUpdate(sql, null as Array<SqlColumnValue<*>?>?)
    fun executeUpdate(sql: String, bindArgs: Collection<SqlColumnValue<*>?>?): Int =
        executeUpdate(sql, bindArgs?.toTypedArray())

    abstract fun executeQuery(sql: String, selectionArgs: Array<SqlColumnValue<*>?>? = null): List<Map<String, Any>>
    fun executeQuery(sql: String): List<Map<String, Any>> =
        executeQuery(sql, null as Array<SqlColumnValue<*>?>?)
    fun executeQuery(sql: String, selectionArgs: Collection<SqlColumnValue<*>?>?): List<Map<String, Any>> =
        executeQuery(sql, selectionArgs?.toTypedArray())


    abstract fun count(table: Table, where: SQLExpression? = null): Long

    abstract fun createTable(vararg tables: Table)
    abstract fun dropTable(vararg tables: Table)

    abstract fun insert(row: Table.Row): Int
    abstract fun <T> insertAndGetId(row: Table.Row): T
    abstract fun update(row: Table.Row, where: SQLExpression? = null): Int

    abstract fun deleteAll(table: Table): Int
    abstract fun deleteById(row: Table.Row): Int
    abstract fun deleteWhere(table: Table, where: SQLExpression? = null): Int

    abstract fun selectAll(table: Table): List<Table.Row>
    abstract fun select(table: Table, where: SQLExpression? = null): List<Table.Row>

    companion object {
        // Reading this before it is assigned throws `UninitializedPropertyAccessException`.
        lateinit var instance: Database
    }

}
