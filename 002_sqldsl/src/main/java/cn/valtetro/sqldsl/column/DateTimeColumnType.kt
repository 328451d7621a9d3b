/*
 * Maps DATETIME columns to LocalDateTime from date objects, epoch milliseconds or ISO-8601 text,
 * and writes Timestamps.
 */
package cn.valtetro.sqldsl.column

import java.sql.Date
import java.sql.Timestamp
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

open class DateTimeColumnType : ColumnType<LocalDateTime>() {

    /**
     * LocalDateTime.MIN is used as the default when a column sets no default of its own.
     */
    override val defaultValue: LocalDateTime = LocalDateTime.MIN

    override fun sqlType(): String = "DATETIME"

    override fun valueFromDB(value: Any): LocalDateTime {
        return when (value) {
            is LocalDateTime -> value
            is Date -> longToLocalDateTime(value.time)
            is Timestamp -> longToLocalDateTime(value.time)
            is Int -> longToLocalDateTime(value.toLong())
            is Long -> longToLocalDateTime(value)
            is String -> LocalDateTime.parse(value)
            else -> LocalDateTime.parse(value.toString())
        }
    }

    /**
     * Timestamp.valueOf reads the local date-time fields in the JVM default zone.
     */
    override fun valueToDB(value: LocalDateTime): Timestamp {
        return Timestamp.valueOf(value)
    }

    /**
     * Converts epoch milliseconds in the JVM default zone, so 0 becomes 1970-01-01T00:00 only on a
     * UTC host.
     */
    private fun longToLocalDateTime(millis: Long): LocalDateTime {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())
    }

}
