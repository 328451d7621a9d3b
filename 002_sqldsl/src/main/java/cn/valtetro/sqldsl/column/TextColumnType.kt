/*
 * Declares SQL TEXT and takes all value conversions from StringColumnType.
 */
package cn.valtetro.sqldsl.column

/**
 * 无限长字符串列类型
 */
open class TextColumnType : StringColumnType() {
    override fun sqlType(): String = "TEXT"
}
