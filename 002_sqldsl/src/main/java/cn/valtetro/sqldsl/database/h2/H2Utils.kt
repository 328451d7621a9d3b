package cn.valtetro.sqldsl.database.h2

import cn.valtetro.sqldsl.column.BlobColumnType
import cn.valtetro.sqldsl.column.BooleanColumnType
import cn.valtetro.sqldsl.column.ByteColumnType
import cn.valtetro.sqldsl.column.CharColumnType
import cn.valtetro.sqldsl.column.CharacterColumnType
import cn.valtetro.sqldsl.column.ColumnType
import cn.valtetro.sqldsl.column.CustomColumnType
import cn.valtetro.sqldsl.column.DateColumnType
import cn.valtetro.sqldsl.column.DateTimeColumnType
import cn.valtetro.sqldsl.column.DecimalColumnType
import cn.valtetro.sqldsl.column.DoubleColumnType
import cn.valtetro.sqldsl.column.EnumColumnType
import cn.valtetro.sqldsl.column.FloatColumnType
import cn.valtetro.sqldsl.column.IntegerColumnType
import cn.valtetro.sqldsl.column.LongColumnType
import cn.valtetro.sqldsl.column.ShortColumnType
import cn.valtetro.sqldsl.column.TextColumnType
import cn.valtetro.sqldsl.column.VarCharColumnType
import cn.valtetro.sqldsl.database.SqlColumnValue
import java.math.BigDecimal
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Consumes every remaining row of the cursor but does not close it; callers such as
 * `H2DatabaseMetaData` wrap it in `use`.
 */
internal fun ResultSet.toList(): List<Map<String, Any>> {
    val rowList = mutableListOf<Map<String, Any>>()
    val metaData = this.metaData
    val columnCount = metaData.columnCount
    while (next()) {
        val row = mutableMapOf<String, Any>()
        for (index in 1..columnCount) {
            // JDBC column indexes start at 1. Rows are keyed by column name, so two columns with
            // the same name leave only the later value.
            row[metaData.getColumnName(index)] = getObject(index)
        }
        rowList.add(row)
    }
    return rowList
}

internal fun PreparedStatement.bindArg(index: Int, value: SqlColumnValue<*>?) {
    // Callers pass zero-based positions in their argument array, while JDBC parameters start at 1,
    // so argument 0 binds to parameter 1.
    val parameterIndex = index + 1
    // A missing argument has no column type either, so it is bound as an untyped NULL.
    if (value == null) {
        setObject(parameterIndex, null)
        return
    }
    val columnType = value.columnType
    val v = value.value
    // A null value still carries its column type, so it is bound as a typed NULL using `sqlType`,
    // which looks through custom types to the type they wrap.
    if (v == null) {
        setNull(parameterIndex, columnType.sqlType, null)
        setObject(parameterIndex, null, columnType.sqlType)
        return
    }
    // The first matching branch wins. Each branch casts the value to the Kotlin type its column
    // expects and converts it with `valueToDB`, so a value of the wrong type throws
    // `ClassCastException`.
    when (val type = columnType) {
        is BooleanColumnType -> setBoolean(parameterIndex, type.valueToDB(v as Boolean))
        is ByteColumnType -> setByte(parameterIndex, type.valueToDB(v as Byte))
        is CharColumnType -> setString(parameterIndex, type.valueToDB(v as String))
        is VarCharColumnType -> setString(parameterIndex, type.valueToDB(v as String))
        is TextColumnType -> setString(parameterIndex, type.valueToDB(v as String))
        is CharacterColumnType -> setString(parameterIndex, type.valueToDB(v as Char))
        is DateColumnType -> setDate(parameterIndex, type.valueToDB(v as LocalDate))
        is DateTimeColumnType -> setTimestamp(parameterIndex, type.valueToDB(v as LocalDateTime))
        is ShortColumnType -> setShort(parameterIndex, type.valueToDB(v as Short))
        is EnumColumnType<*> -> {
            // The unchecked cast lets `valueToDB` accept the enum value as `Any`. Its result must
            // be an `Int`, since it is bound with `setInt`.
            val colType = columnType as ColumnType<Any>
            val dbV = colType.valueToDB(v)
            setInt(parameterIndex, dbV as Int)
        }
        is IntegerColumnType -> setInt(parameterIndex, type.valueToDB(v as Int))
        is LongColumnType -> setLong(parameterIndex, type.valueToDB(v as Long))
        is FloatColumnType -> setFloat(parameterIndex, type.valueToDB(v as Float))
        is DoubleColumnType -> setDouble(parameterIndex, type.valueToDB(v as Double))
        is DecimalColumnType -> setBigDecimal(parameterIndex, type.valueToDB(v as BigDecimal))
        is BlobColumnType -> setBlob(parameterIndex, type.valueToDB(v as ByteArray))
        is CustomColumnType<*, *> -> {
            // Convert through the custom mapping, then bind as the underlying column type
            val colType = type.columnType
            // The cast lets the stored conversion accept `v`; its result becomes the value bound
            // for the wrapped type.
            val colValueToDB = type.valueToDB as (Any) -> Any
            // Subtracting 1 undoes the offset that the recursive call adds again. For example,
            // index 2 gives parameter 3, the recursive call receives 2, and it binds parameter 3
            // again under the wrapped column type.
            bindArg(parameterIndex - 1, SqlColumnValue(colType, colValueToDB(v)))
        }
        else -> throw IllegalArgumentException("bindArg value is unknow type: `${value::class}`")
    }
}

/**
 * Maps a column type to its `java.sql.Types` code for typed NULL binding. A custom type is
 * unwrapped one level first, and any type not listed maps to `Types.NULL`.
 */
internal val ColumnType<*>.sqlType: Int
    get() = when (val type = if (this is CustomColumnType<*, *>) this.columnType else this) {
        is ByteColumnType -> Types.TINYINT
        is ShortColumnType -> Types.SMALLINT
        is IntegerColumnType -> Types.INTEGER
        is LongColumnType -> Types.BIGINT
        is FloatColumnType -> Types.FLOAT
        is DoubleColumnType -> Types.DOUBLE
        is DecimalColumnType -> Types.DECIMAL
        is CharacterColumnType -> Types.CHAR
        is CharColumnType -> Types.CHAR
        is VarCharColumnType -> Types.VARCHAR
        is TextColumnType -> Types.VARCHAR
        is BlobColumnType -> Types.BLOB
        is BooleanColumnType -> Types.BOOLEAN
        is EnumColumnType<*> -> Types.INTEGER
        is DateColumnType -> Types.DATE
        is DateTimeColumnType -> Types.TIMESTAMP
        else -> Types.NULL
    }
