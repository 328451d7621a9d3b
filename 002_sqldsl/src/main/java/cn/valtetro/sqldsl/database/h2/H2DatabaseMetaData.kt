/*
 * Adapts JDBC metadata to `DatabaseMetaData`. The first call to `getTableNames` reads every
 * `TABLE` entry, and the cached list is returned on all later calls.
 */
package cn.valtetro.sqldsl.database.h2

import cn.valtetro.sqldsl.database.DatabaseMetaData

class H2DatabaseMetaData(val metaData: java.sql.DatabaseMetaData) : DatabaseMetaData() {

    private var _allTableNames: List<String>? = null

    override fun getTableNames(): List<String> {
        _allTableNames?.let { return it }

        val result = metaData.getTables(null, null, null, arrayOf("TABLE"))
            .use { it.toList() }
            .map { it["TABLE_NAME"].toString() }
        _allTableNames = result
        return result
    }

}
