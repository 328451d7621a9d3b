/*
 * Backend-neutral metadata view; implementations report the names of existing tables.
 */
package cn.valtetro.sqldsl.database

abstract class DatabaseMetaData {

    abstract fun getTableNames(): List<String>

}
