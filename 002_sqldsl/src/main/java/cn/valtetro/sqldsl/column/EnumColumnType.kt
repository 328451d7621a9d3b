/*
 * Stores enum constants as their ordinals in an INT column and maps ordinals read back to
 * constants of the enum class.
 */
package cn.valtetro.sqldsl.column

import kotlin.reflect.KClass

class EnumColumnType<T: Enum<T>>(
    val klass: KClass<T>,
    _defaultValue: T
) : ColumnType<T>() {
    override val defaultValue: T = _defaultValue

    override fun sqlType() = "INT"

    override fun valueFromDB(value: Any): T = when (value) {
        is Number -> klass.java.enumConstants[value.toInt()]
        is Enum<*> -> {
            value as T
        }
        else -> error("$value of ${value::class.qualifiedName} is not valid for enum ${klass.simpleName}")
    }

    override fun valueToDB(value: T): Int = value.ordinal
}
