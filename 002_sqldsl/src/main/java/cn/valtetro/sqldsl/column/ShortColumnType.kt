/*
 * Converts database numbers and numeric strings to Short for a SMALLINT column, and writes any
 * Number back as Short.
 */
package cn.valtetro.sqldsl.column

class ShortColumnType : ColumnType<Any>() {
    override val defaultValue = (-1).toShort()
    override fun sqlType() = "SMALLINT"

    override fun valueFromDB(value: Any): Short = when (value) {
        is Short -> value
        is Number -> value.toShort()
        is String -> value.toShort()
        else -> error("Unexpected value of type Short: $value of ${value::class.qualifiedName}")
    }

    fun valueToDB(value: Short) = valueFromDB(value)
    /**
     * Out-of-range numbers wrap, so 40000 becomes -25536.
     */
    override fun valueToDB(value: Any) = valueToDB((value as Number).toShort())
}
