/*
 * Signals a column name repeated within one table, thrown as an initialization error.
 */
package cn.valtetro.sqldsl

class DuplicateColumnException(
    columnName: String,
    tableName: String
) : ExceptionInInitializerError("Duplicate column name \"$columnName\" in table \"$tableName\"")
