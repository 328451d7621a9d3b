/*
 * The two directions a Sort can order a column in.
 */
package cn.valtetro.sqldsl.sql

enum class SortType {
    Desc,
    Asc
}
