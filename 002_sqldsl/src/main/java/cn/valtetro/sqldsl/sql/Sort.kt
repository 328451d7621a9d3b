/*
 * Pairs a column with its direction; data-class equality compares both.
 */
package cn.valtetro.sqldsl.sql

import cn.valtetro.sqldsl.column.Column

data class Sort(val column: Column<*>, val order: SortType)
