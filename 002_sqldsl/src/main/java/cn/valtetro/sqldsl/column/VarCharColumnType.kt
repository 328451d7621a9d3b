/*
 * Declares VARCHAR of the given length and refuses longer values before they are written.
 */
package cn.valtetro.sqldsl.column

/**
 * 有限长字符串列类型
 */
@Suppress("MemberVisibilityCanBePrivate")
open class VarCharColumnType(open val maxLength:Int = 255) : StringColumnType() {
    override fun sqlType(): String = "VARCHAR($maxLength)"
    override fun valueToDB(value: String): String {
        // Counts code points rather than UTF-16 chars, so an emoji counts once. A value that is
        // too long throws IllegalArgumentException.
        require(value.codePointCount(0, value.length) <= maxLength) {
            "Value '$value' can't be stored to database column because exceeds length ($maxLength)"
        }
        return super.valueToDB(value)
    }
}
