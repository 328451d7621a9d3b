/*
 * Base for column types: an SQL type name, a default value, and conversions to and from database
 * values.
 */
package cn.valtetro.sqldsl.column

abstract class ColumnType<T>(
    var nullable: Boolean = false
) {

    abstract val defaultValue: T

    abstract fun sqlType(): String

    abstract fun valueFromDB(value: Any): T

    abstract fun valueToDB(value: T): Any?

    override fun toString(): String = sqlType()
}
