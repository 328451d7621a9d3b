/*
 * Converts numeric and string database values to BigDecimal at the column's fixed scale, and
 * declares DECIMAL from precision and scale.
 */
package cn.valtetro.sqldsl.column

import java.math.BigDecimal
import java.math.RoundingMode

class DecimalColumnType(val precision: Int, val scale: Int) : ColumnType<BigDecimal>() {
    override val defaultValue = BigDecimal(-1)
    override fun sqlType() = "DECIMAL($precision, $scale)"

    /**
     * Floating values go through toString, so 0.1 stays exactly 0.1. Rounding is half-even, so
     * 2.345 at scale 2 gives 2.34.
     */
    override fun valueFromDB(value: Any): BigDecimal = when (value) {
        is BigDecimal -> value
        is Double -> BigDecimal(value.toString())
        is Float ->  BigDecimal(value.toString())
        is Long -> BigDecimal.valueOf(value)
        is Int -> BigDecimal.valueOf(value.toLong())
        is String -> BigDecimal(value)
        else -> error("Unexpected value of type Double: $value of ${value::class.qualifiedName}")
    }.setScale(scale, RoundingMode.HALF_EVEN)

    override fun valueToDB(value: BigDecimal): BigDecimal = valueFromDB(value)
}
