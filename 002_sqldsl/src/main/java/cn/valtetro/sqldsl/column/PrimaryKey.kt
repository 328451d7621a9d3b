/*
 * Wraps an existing column as a primary key by copying its table, name and type. It adds a key
 * name and an auto-increment flag, and both take part in equality.
 */
package cn.valtetro.sqldsl.column

class PrimaryKey<T>(column: Column<T>, val pkName: String, var isAutoIncrement: Boolean) : Column<T>(column.table, column.columnName, column.columnType) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as PrimaryKey<*>
        if (pkName != other.pkName) return false
        if (isAutoIncrement != other.isAutoIncrement) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same fields as equals, so equal keys hash alike.
        var result = super.hashCode()
        result = 31 * result + pkName.hashCode()
        result = 31 * result + isAutoIncrement.hashCode()
        return result
    }
}
