/*
 * CHAR column type that rejects strings longer than maxLength when writing.
 */
package cn.valtetro.sqldsl.column

open class CharColumnType(
    val maxLength: Int = 255
) : StringColumnType() {

    override fun sqlType(): String = "CHAR($maxLength)"

    override fun valueToDB(value: String): String {
        // Length counts code points, so a surrogate pair counts as one character.
        require(value.codePointCount(0, value.length) <= maxLength) { "Value '$value' can't be stored to database column because exceeds length ($maxLength)" }
        return value
    }
}
