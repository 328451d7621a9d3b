/*
 * Reads numbers or numeric strings as Float and writes any Number back as Float for a FLOAT
 * column.
 */
package cn.valtetro.sqldsl.column

class FloatColumnType : ColumnType<Any>() {
    override val defaultValue = -1.0F
    override fun sqlType() = "FLOAT"

    override fun valueFromDB(value: Any): Float = when (value) {
        is Float -> value
        is Number -> value.toFloat()
        is String -> value.toFloat()
        else -> error("Unexpected value of type Float: $value of ${value::class.qualifiedName}")
    }

    fun valueToDB(value: Float) = valueFromDB(value)
    /**
     * Wider values such as Double lose precision here.
     */
    override fun valueToDB(value: Any) = valueToDB((value as Number).toFloat())
}
