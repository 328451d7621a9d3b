/*
 * Converts database numbers and numeric strings to Int for an INT column, and writes any Number
 * back as Int.
 */
package cn.valtetro.sqldsl.column

class IntegerColumnType : ColumnType<Any>() {
    override val defaultValue = -1
    override fun sqlType() = "INT"

    override fun valueFromDB(value: Any): Int = when (value) {
        is Int -> value
        is Number -> value.toInt()
        is String -> value.toInt()
        else -> error("Unexpected value of type Int: $value of ${value::class.qualifiedName}")
    }

    fun valueToDB(value: Int) = valueFromDB(value)
    /**
     * Long input is truncated, so 4294967297L becomes 1.
     */
    override fun valueToDB(value: Any) = valueToDB((value as Number).toInt())
}
