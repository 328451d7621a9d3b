/*
 * Maps DATE columns to LocalDate from dates, timestamps, epoch milliseconds or ISO-8601 text, and
 * writes java.sql.Date.
 */
package cn.valtetro.sqldsl.column

import java.sql.Date
import java.sql.Timestamp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class DateColumnType : ColumnType<LocalDate>() {

    /**
     * LocalDate.MIN is used as the default when a column sets no default of its own.
     */
    override val defaultValue: LocalDate = LocalDate.MIN

    override fun sqlType(): String = "DATE"

    override fun valueFromDB(value: Any): LocalDate {
        return when (value) {
            is LocalDate -> value
            is Date -> longToLocalDate(value.time)
            is Timestamp -> longToLocalDate(value.time)
            is Int -> longToLocalDate(value.toLong())
            is Long -> longToLocalDate(value)
            is String -> LocalDate.parse(value)
            else -> LocalDate.parse(value.toString())
        }
    }

    override fun valueToDB(value: LocalDate): Date = Date.valueOf(value)

    /**
     * Reads the number as epoch milliseconds and takes the calendar day in the JVM default zone,
     * so the same instant can give different dates on hosts in different time zones.
     */
    private fun longToLocalDate(instant: Long): LocalDate {
        return Instant.ofEpochMilli(instant).atZone(ZoneId.systemDefault()).toLocalDate()
    }
}
