/*
 * Converts database numbers and numeric strings to Long for a BIGINT column, and writes any Number
 * back as Long.
 */
package cn.valtetro.sqldsl.column

class LongColumnType : ColumnType<Any>() {
    override val defaultValue = -1L
    override fun sqlType() = "BIGINT"

    override fun valueFromDB(value: Any): Long = when (value) {
        is Long -> value
        is Number -> value.toLong()
        is String -> value.toLong()
        else -> error("Unexpected value of type Long: $value of ${value::class.qualifiedName}")
    }

    fun valueToDB(value: Long) = valueFromDB(value)
    override fun valueToDB(value: Any) = valueToDB((value as Number).toLong())
}
