/*
 * Maps BLOB columns to byte arrays, reading raw bytes, JDBC blobs or streams, and writes values
 * back as serial blobs.
 */
package cn.valtetro.sqldsl.column

import java.io.InputStream
import java.sql.Blob
import javax.sql.rowset.serial.SerialBlob

class BlobColumnType : ColumnType<ByteArray>() {

    override val defaultValue: ByteArray = ByteArray(0)

    override fun sqlType(): String = "BLOB"

    override fun valueFromDB(value: Any): ByteArray {
        return when (value) {
            is ByteArray -> value
            is Blob -> value.binaryStream.use { it!!.readBytes() }
            is InputStream -> value.use { it.readBytes() }
            else -> error("Unexpected value of type Blob: $value of ${value::class.qualifiedName}")
        }
    }

    override fun valueToDB(value: ByteArray): Blob {
        return SerialBlob(value)
    }
}
