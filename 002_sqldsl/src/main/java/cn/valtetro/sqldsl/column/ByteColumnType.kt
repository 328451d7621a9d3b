/*
 * Maps TINYINT columns to Kotlin bytes, narrowing numbers and parsing text.
 */
package cn.valtetro.sqldsl.column

class ByteColumnType : ColumnType<Byte>() {

    override val defaultValue: Byte = (-1).toByte()

    override fun sqlType(): String = "TINYINT"

    override fun valueFromDB(value: Any): Byte {
        return when (value) {
            is Byte -> value
            is Number -> value.toByte()
            is String -> value.toByte()
            else -> error("Unexpected value of type Byte: $value of ${value::class.qualifiedName}")
        }
    }

    /**
     * Writing goes through valueFromDB, whose first branch returns the byte unchanged.
     */
    override fun valueToDB(value: Byte): Byte = valueFromDB(value)
}
