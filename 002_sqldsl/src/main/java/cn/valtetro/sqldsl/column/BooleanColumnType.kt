/*
 * Turns BOOLEAN column values from booleans, numbers or text into Kotlin booleans.
 */
package cn.valtetro.sqldsl.column

class BooleanColumnType : ColumnType<Boolean>() {

    override val defaultValue: Boolean = false

    override fun sqlType(): String = "BOOLEAN"

    override fun valueFromDB(value: Any): Boolean {
        return when (value) {
            is Boolean -> value
            is Number -> value.toLong() != 0L
            is String -> {
                try {
                    // Numeric text is true only when it truncates to 1, so "1.7" gives true but
                    // "2" gives false; non-numeric text falls back to toBoolean.
                    value.toDouble().toInt() == 1
                } catch (e: Exception) {
                    value.toBoolean()
                }
            }
            else -> value.toString().toBoolean()
        }
    }

    override fun valueToDB(value: Boolean): Boolean = valueFromDB(value)
}
