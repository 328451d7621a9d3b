/*
 * Maps a Char to a CHAR(1) column and back.
 */
package cn.valtetro.sqldsl.column

/**
 * 单个字符列类型, 以长度为1的CHAR存储
 */
class CharacterColumnType : ColumnType<Char>() {

    override val defaultValue: Char = ' '

    override fun sqlType(): String = "CHAR(1)"

    /**
     * Non-Char input must stringify to exactly one character, or single() throws.
     */
    override fun valueFromDB(value: Any): Char = when (value) {
        is Char -> value
        else -> value.toString().single()
    }

    override fun valueToDB(value: Char): String = value.toString()
}
