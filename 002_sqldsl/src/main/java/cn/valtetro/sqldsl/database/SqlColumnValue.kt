/*
 * Pairs a bind value with its column type, so backends can bind it, even when null.
 */
package cn.valtetro.sqldsl.database

import cn.valtetro.sqldsl.column.ColumnType

class SqlColumnValue<T>(val columnType: ColumnType<*>, val value: T?)
