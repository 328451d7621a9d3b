/*
 * Wraps another column type and adds caller-supplied conversions between the stored DBTYPE and a
 * domain type T.
 */
package cn.valtetro.sqldsl.column

open class CustomColumnType<T, DBTYPE>(
    val columnType: ColumnType<DBTYPE>,
    val valueFromDB: (DBTYPE) -> T,
    val valueToDB: (T) -> DBTYPE,
    override val defaultValue: T
) : ColumnType<T>(
    nullable = columnType.nullable
) {

    override fun sqlType(): String = columnType.sqlType()

    override fun valueFromDB(value: Any): T {
        // Reading decodes through the wrapped type first and then applies the caller's mapping;
        // writing runs the same steps in reverse order.
        val columnValue: DBTYPE = columnType.valueFromDB(value)
        return this.valueFromDB.invoke(columnValue)
    }

    override fun valueToDB(value: T): Any? {
        val columnValue: DBTYPE = this.valueToDB.invoke(value)
        return columnType.valueToDB(columnValue)
    }
}
