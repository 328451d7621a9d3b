/*
 * Base string column type that reads CLOBs, byte arrays or any other value as a String and writes
 * strings unchanged.
 */
package cn.valtetro.sqldsl.column

import java.sql.Clob

abstract class StringColumnType : ColumnType<String>() {
    override val defaultValue = ""

    override fun valueFromDB(value: Any): String = when (value) {
        is Clob -> value.characterStream.use { it.readText() }.also { value.free() }
        is ByteArray -> String(value)
        else -> value.toString()
    }

    override fun valueToDB(value: String): String = value
}
