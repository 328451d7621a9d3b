/*
 * Reads numbers or numeric strings from the database as Double and writes any Number back as
 * Double for a DOUBLE column.
 */
package cn.valtetro.sqldsl.column

class DoubleColumnType : ColumnType<Any>() {
    override val defaultValue = -1.0
    override fun sqlType() = "DOUBLE"

    override fun valueFromDB(value: Any): Double = when (value) {
        is Double -> value
        is Number -> value.toDouble()
        is String -> value.toDouble()
        else -> error("Unexpected value of type Double: $value of ${value::class.qualifiedName}")
    }

    fun valueToDB(value: Double) = valueFromDB(value)
    /**
     * Input that is not a Number fails the cast.
     */
    override fun valueToDB(value: Any) = valueToDB((value as Number).toDouble())
}
