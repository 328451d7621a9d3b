/*
 * Describes one table column by its owning table, name and type, plus a replaceable default
 * supplier; columns sort by table name, then column name.
 */
package cn.valtetro.sqldsl.column

import cn.valtetro.sqldsl.table.Table

private val comparator = compareBy<Column<*>>( { it.table.tableName }, { it.columnName })

open class Column<T>(
    val table: Table,
    val columnName: String,
    val columnType: ColumnType<*>
) : Comparable<Column<*>> {

    // Starts from the type's default through an unchecked cast to T; either default overload
    // replaces it and returns this for chaining.
    var defaultValueFun: () -> T = { columnType.defaultValue as T }

    fun default(defaultValue: T): Column<T> {
        defaultValueFun = { defaultValue }
        return this
    }

    fun default(defaultValue: () -> T): Column<T> {
        defaultValueFun = defaultValue
        return this
    }

    override fun compareTo(other: Column<*>): Int = comparator.compare(this, other)

    // Equality also compares the column type, but ordering ignores it, so two columns can compare
    // as 0 yet be unequal.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Column<*>) return false

        if (table != other.table) return false
        if (columnName != other.columnName) return false
        if (columnType != other.columnType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = table.hashCode()
        result = 31 * result + columnName.hashCode()
        result = 31 * result + columnType.hashCode()
        return result
    }

    override fun toString(): String = "${table.javaClass.name}.${columnName}"

}
