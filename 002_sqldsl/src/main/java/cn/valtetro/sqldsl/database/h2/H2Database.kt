/*
 * Runs a small table layer over an H2 database reached through a Druid connection pool that is
 * built and started on first use. Each DDL and DML method builds SQL text from a Table's column
 * descriptions and sends it through executeUpdate or executeQuery, the only two methods that open
 * connections. Construction reads the stored version from SchemaTable, runs onCreate or onUPgrade,
 * then appends a new version row. Two pieces of state are shared: the metadata cache, which
 * tableExists reads and each executeUpdate clears, and a per-thread generated key, which
 * executeUpdate writes and insertAndGetId reads straight after its own insert.
 */
package cn.valtetro.sqldsl.database.h2

import cn.valtetro.core.common.log.LogLevel
import cn.valtetro.core.common.log.LogUtils
import cn.valtetro.sqldsl.column.PrimaryKey
import cn.valtetro.sqldsl.database.Database
import cn.valtetro.sqldsl.database.DatabaseMetaData
import cn.valtetro.sqldsl.database.SqlColumnValue
import cn.valtetro.sqldsl.sql.SQLAlterTable
import cn.valtetro.sqldsl.sql.SQLExpression
import cn.valtetro.sqldsl.sql.SQLWhere
import cn.valtetro.sqldsl.sql.eq
import cn.valtetro.sqldsl.table.SchemaTable
import cn.valtetro.sqldsl.table.Table
import com.alibaba.druid.filter.logging.Log4j2Filter
import com.alibaba.druid.pool.DruidDataSource
import java.sql.SQLException
import java.sql.Statement
import java.util.Properties

/**
 * H2 Database
 */
class H2Database(
    private val config: Properties,
    private val version: Int,
    onCreate: (Database) -> Unit,
    onUPgrade: ((Database, Int, Int) -> Unit)? = null
) : Database() {

    /**
     * A stored version of 0, a missing SchemaTable, or an empty one all take the onCreate path.
     */
    companion object {
        // 0为初始值
        const val defaultVersion = 0
    }

    /**
     * The pool is built on first access, which in practice is the tableExists call made during
     * construction, and is reused for every later statement.
     */
    private val dataSource by lazy {
        val druid = DruidDataSource()

        // 数据库基本信息
        druid.driverClassName = config.getProperty("spring.datasource.driverClassName")
        druid.url = config.getProperty("spring.datasource.url")
        druid.username = config.getProperty("spring.datasource.username")
        // An absent property leaves the matching pool setting null, and a non-numeric
        // druid.removeAbandonedTimeout makes toInt throw while the pool is being built.
        druid.password = config.getProperty("spring.datasource.password")

        // 是否启动连接回收
        druid.isRemoveAbandoned = (config.getProperty("druid.removeAbandoned")?.lowercase() == "true")
        // 连接回收超时时间
        druid.removeAbandonedTimeout = (config.getProperty("druid.removeAbandonedTimeout")?.toInt() ?: druid.removeAbandonedTimeout)

        // 使用log4j2做为日志输出
        druid.proxyFilters = listOf(object : Log4j2Filter() {
            // Only statement logging and executable-SQL logging stay on, so statementLog below
            // receives the executed SQL, and connection, result-set and per-step events are not
            // logged.
            init {
                isConnectionLogEnabled = false
                isConnectionCloseAfterLogEnabled = false
                isConnectionConnectBeforeLogEnabled = false
                isConnectionConnectAfterLogEnabled = false
                isConnectionCommitAfterLogEnabled = false
                isResultSetOpenAfterLogEnabled = false
                isResultSetCloseAfterLogEnabled = false
                isResultSetLogEnabled = false
                isResultSetNextAfterLogEnabled = false
                isStatementCreateAfterLogEnabled = false
                isStatementCloseAfterLogEnabled = false
                isStatementParameterClearLogEnable = false
                isStatementParameterSetLogEnabled = false
                isStatementPrepareAfterLogEnabled = false
                isStatementPrepareCallAfterLogEnabled = false
                isStatementExecuteAfterLogEnabled = false
                isStatementExecuteBatchAfterLogEnabled = false
                isStatementExecuteQueryAfterLogEnabled = false
                isStatementExecuteUpdateAfterLogEnabled = false
                isStatementExecutableSqlLogEnable = true
                isStatementLogEnabled = true
            }
            // Keeps only the text after the "} executed. " marker, so a message like "x} executed.
            // SELECT 1" is logged as "SELECT 1" at VERBOSE level.
            override fun statementLog(message: String?) {
                if (message == null) {
                    return
                }
                val feature = "} executed. "
                val offset = message.indexOf(feature)
                val logMessage = message.substring(offset + feature.length)

                LogUtils.println(LogLevel.VERBOSE, logMessage)
            }
        })

        // init starts the pool here, so bad settings fail on first access rather than on the first
        // query.
        druid.init()
        druid
    }
    /**
     * Filled by the metadata getter and set back to null after each executeUpdate, so table lists
     * are re-read once DDL has run.
     */
    private var _metadata: DatabaseMetaData? = null
    /**
     * 本线程上一次 executeUpdate 生成的主键, 供 insertAndGetId 读取
     */
    private val generatedKey = ThreadLocal<Any?>()

    init {
        // Takes the version column of the last row returned. For example, a stored 2 with version
        // 3 calls onUPgrade(this, 2, 3), a stored 3 with version 2 throws, and a stored 0 creates
        // the schema.
        val _version = if (tableExists(SchemaTable)) {
            selectAll(SchemaTable).lastOrNull()?.let { it[SchemaTable.version].toInt() } ?: defaultVersion
        } else {
            defaultVersion
        }
        if (_version == defaultVersion) {
            // createTable skips SchemaTable if it already exists, so this is safe even when the
            // table exists but has no rows.
            createTable(SchemaTable)
            onCreate(this)
        } else {
            if (_version > version) {
                throw IllegalArgumentException("目标版本号(version: ${version}) 低于 当前版本号(version: ${_version})")
            }
            // When onUPgrade is null, the version still moves forward through the insert below
            // with no migration run.
            if (_version != version && onUPgrade != null) {
                onUPgrade(this, _version, version)
            }
        }
        // A row is added on every construction, even when the version is unchanged, so SchemaTable
        // gains one row per start.
        insert(SchemaTable.newRow { it[SchemaTable.version] = version })
    }

    /**
     * The JDBC metadata is read once from a pooled connection, wrapped, and kept until the next
     * executeUpdate resets the cache.
     */
    override val metadata: DatabaseMetaData get() {
        if (_metadata == null) {
            val metaData = dataSource.connection.use {
                it.metaData
            }
            _metadata = H2DatabaseMetaData(metaData)
        }
        return _metadata!!
    }

    override fun tableExists(table: Table): Boolean {
        // The comparison ignores case, because H2 stores unquoted identifiers in upper case while
        // table.tableName may not be.
        return metadata.getTableNames().any { it.equals(table.tableName, true) }
    }

    /**
     * 执行增删改语句
     */
    override fun executeUpdate(sql: String, bindArgs: Array<SqlColumnValue<*>?>?): Int {
        // check
        if (sql.isEmpty()) throw SQLException("sql is empty")

        val executeSqlStartTime = System.currentTimeMillis()

        return dataSource.connection.use {
            // Generated keys are requested on every statement, DDL included; when there is no key
            // row, the stored key becomes null.
            it.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS).use { statement ->
                if (bindArgs != null && bindArgs.isNotEmpty()) {
                    bindArgs.forEachIndexed { index, sqlColumnValue ->
                        statement.bindArg(index, sqlColumnValue)
                    }
                }

                // The key saved below overwrites this thread's previous one, so insertAndGetId
                // must read it before the same thread runs another update.
                val result = statement.executeUpdate()
                // H2 returns the primary key of the inserted row as the generated key
                generatedKey.set(statement.generatedKeys.use { keys -> if (keys.next()) keys.getObject(1) else null })

                // Timing starts before the connection is taken from the pool, so the logged
                // duration includes pool wait, binding and execution.
                val duration = System.currentTimeMillis() - executeSqlStartTime
                LogUtils.println(LogLevel.INFO, "executeUpdate sql: $sql (${duration}ms)")

                // 执行语句后, 需要重置元数据
                _metadata = null
                // This is the JDBC affected-row count, which is 0 for DDL such as CREATE or DROP.
                result
            }
        }
    }

    /**
     * 执行查询语句
     */
    override fun executeQuery(sql: String, selectionArgs: Array<SqlColumnValue<*>?>?): List<Map<String, Any>> {
        // check
        if (sql.isEmpty()) throw SQLException("sql is empty")

        val executeSqlStartTime = System.currentTimeMillis()

        // Unlike executeUpdate, this neither records generated keys nor clears the metadata cache.
        return dataSource.connection.use {
            it.prepareStatement(sql).use { statement ->
                (if (selectionArgs == null || selectionArgs.isEmpty()) {
                    statement.executeQuery()
                } else {
                    selectionArgs.forEachIndexed { index, sqlColumnValue ->
                        statement.bindArg(index, sqlColumnValue)
                    }
                    statement.executeQuery()
                }).use {
                    // The duration is logged before the rows are converted, so it leaves out
                    // conversion time.
                    val duration = System.currentTimeMillis() - executeSqlStartTime
                    LogUtils.println(LogLevel.INFO, "executeQuery sql: $sql (${duration}ms)")
                    // Rows are converted while the ResultSet is still open, inside its use block.
                    it.toList()
                }
            }
        }
    }

    /**
     * 返回行数
     */
    override fun count(table: Table, where: SQLExpression?): Long {
        // A missing table is created first, so counting a new table gives 0 instead of an SQL
        // error.
        createTable(table)

        // check
        if (table.columns.isEmpty()) throw SQLException("columns is empty")

        // 1. builder sql
        val sql = StringBuilder().apply {
            append("SELECT COUNT(*) FROM ")
            append(table.tableName)
            // The WHERE clause is added only when its SQL is not blank, but its bind args are
            // passed to executeQuery either way.
            if (where != null) {
                val whereSql = where.toSQLBuilder()
                if (whereSql.trim().isNotBlank()) {
                    append(" WHERE ")
                    append(whereSql)
                }
            }
        }.toString()

        // 2. get result
        return executeQuery(sql, where?.bindArgs())
            .firstOrNull()
            ?.values
            ?.firstOrNull() as Long? ?: -1
    }

    /**
     * Tables that already exist are skipped; each created table runs its own executeUpdate, which
     * clears the metadata cache so the next tableExists sees it.
     */
    @Throws(SQLException::class)
    override fun createTable(vararg tables: Table) {
        tables.forEach { table ->
            if (tableExists(table)) return@forEach

            // check
            if (table.columns.isEmpty()) throw SQLException("columns is empty")

            // 1. builder sql
            val sql = StringBuilder().apply {
                append("CREATE TABLE IF NOT EXISTS ")
                append(table.tableName)
                // For an auto-increment key id and a nullable name this builds, for example,
                // "CREATE TABLE IF NOT EXISTS t (id <type> PRIMARY KEY AUTO_INCREMENT, name <type>
                // NULL)".
                table.columns.joinTo(buffer = this, prefix = " (", separator = ", ", postfix = ")") { column ->
                    StringBuilder().apply {
                        append(column.columnName)
                        append(" ")
                        append(column.columnType.sqlType())
                        // Primary key columns get no NULL or NOT NULL clause; only the other
                        // columns take their nullability from columnType.
                        if (column is PrimaryKey) {
                            append(" PRIMARY KEY")
                            if (column.isAutoIncrement) {
                                append(" AUTO_INCREMENT")
                            }
                        } else {
                            if (column.columnType.nullable) {
                                append(" NULL")
                            } else {
                                append(" NOT NULL")
                            }
                        }
                    }.toString()
                }
            }.toString()
            // 2. 执行
            executeUpdate(sql)
        }
    }

    /**
     * Tables that do not exist are skipped, so dropping the same table twice does not fail.
     */
    @Throws(SQLException::class)
    override fun dropTable(vararg tables: Table) {
        tables.forEach { table ->
            if (!tableExists(table)) return@forEach

            // 1. builder sql
            val sql = "DROP TABLE ${table.tableName}"
            // 2 执行
            executeUpdate(sql)
        }
    }

    /**
     * 插入数据
     * @param row 一行数据
     */
    @Throws(SQLException::class)
    override fun insert(row: Table.Row): Int {
        // check
        if (row.values.isEmpty()) throw SQLException("columns is empty")

        // 0. check
        val values = row.values
            // 移除自增列
            .filter { !(it.key is PrimaryKey && (it.key as PrimaryKey<*>).isAutoIncrement) }
            .toMutableMap()
        // 设置默认值
        row.table.columns.filter { !values.keys.contains(it) }
            .filter { !(it is PrimaryKey) }
            .forEach { values[it] = it.defaultValueFun() }

        // 1. builder sql
        val sql = StringBuilder().apply {
            // Auto-increment key columns are left out and unset non-key columns get their default.
            // For example, with name set, age unset and id auto-increment, this gives "INSERT INTO
            // t (name, age) VALUES (?, ?)".
            append("INSERT INTO ")
            append(row.table.tableName)
            values.keys.joinTo(buffer = this, prefix = " (", separator = ", ", postfix = ")") {
                it.columnName
            }
            append(" VALUES ")
            values.keys.joinTo(buffer = this, prefix = " (", separator = ", ", postfix = ")") {
                "?"
            }
        }.toString()
        // 2. execute
        return executeUpdate(
            sql,
            values.map {
                // Bind values are made by walking the same values map as the column list, so each
                // placeholder lines up with its column.
                SqlColumnValue(
                    it.key.columnType,
                    row[it.key]
                )
            }
        )
    }

    /**
     * 插入数据并返回主键
     * @param row 一行数据
     */
    @Throws(SQLException::class)
    @Suppress("UNCHECKED_CAST")
    override fun <T> insertAndGetId(row: Table.Row): T {
        // 1. insert
        insert(row)

        // 2. get the id generated by this insert
        return generatedKey.get() as? T ?: throw SQLException()
    }

    /**
     * 更新数据
     */
    @Throws(SQLException::class)
    override fun update(row: Table.Row, where: SQLExpression?): Int {
        // Auto-increment keys are left out of SET; a row that holds only such keys throws.
        val values = row.values
            .filter { !(it.key is PrimaryKey && (it.key as PrimaryKey<*>).isAutoIncrement) }
        // check
        if (values.isEmpty()) throw SQLException("columns is empty")

        // 1. builder sql
        val sql = StringBuilder().apply {
            append("UPDATE ")
            append(row.table.tableName)
            values.entries.joinTo(buffer = this, prefix = " SET ", separator = ", ", postfix = "") {
                "${it.key.columnName}=?"
            }
            // Without a non-blank condition there is no WHERE clause, and every row in the table
            // is updated.
            if (where != null) {
                val expressSql = where.toSQLBuilder()
                if (expressSql.trim().isNotBlank()) {
                    append(" WHERE ")
                    append(expressSql)
                }
            }
        }.toString()
        // 2. execute
        return executeUpdate(
            sql,
            values.map {
                // The SET values come first and the condition's args after them, which matches the
                // order of the ? placeholders in the SQL.
                SqlColumnValue(
                    it.key.columnType,
                    row[it.key]
                )
            } + (where?.bindArgs() ?: emptyList())
        )
    }

    /**
     * 删除全部
     *
     * @return 影响的行数
     */
    @Throws(SQLException::class)
    override fun deleteAll(table: Table): Int {
        // This calls deleteWhere with no condition, so the DELETE has no WHERE clause and removes
        // every row.
        return deleteWhere(table)
    }

    /**
     * 根据主键删除
     *
     * @param row 一行数据
     * @return 影响的行数
     */
    @Throws(SQLException::class)
    override fun deleteById(row: Table.Row): Int {
        // Tables without a primary key are rejected before any SQL is built.
        val primaryKey = row.table.primaryKey ?: throw SQLException("table `${row.table.javaClass.name}` not primaryKey")
        val value = row[primaryKey]
        // This deletes all rows whose key equals the row's key value, through the same path as
        // deleteWhere.
        return deleteWhere(row.table, primaryKey eq value)
    }

    /**
     * 删除符合条件的数据
     *
     * @return 影响的行数
     */
    @Throws(SQLException::class)
    override fun deleteWhere(table: Table, where: SQLExpression?): Int {
        // As in count, a missing table is created first, so deleting from it affects 0 rows.
        createTable(table)

        // check
        if (table.columns.isEmpty()) throw SQLException("columns is empty")

        val sql = StringBuilder().apply {
            append("DELETE FROM ")
            append(table.tableName)
            if (where != null) {
                val expressSql = where.toSQLBuilder()
                if (expressSql.trim().isNotBlank()) {
                    append(" WHERE ")
                    append(expressSql)
                }
            }
        }.toString()
        // 2. execute
        return executeUpdate(sql, where?.bindArgs())
    }

    /**
     * 查询全部数据
     */
    @Throws(SQLException::class)
    override fun selectAll(table: Table): List<Table.Row> {
        return select(table)
    }

    /**
     * 查询符合条件的数据
     */
    @Throws(SQLException::class)
    override fun select(table: Table, where: SQLExpression?): List<Table.Row> {
        // check
        if (table.columns.isEmpty()) throw SQLException("columns is empty")

        // 1. builder sql
        val sql = StringBuilder().apply {
            append("SELECT * FROM ")
            append(table.tableName)
            if (where != null) {
                val expressSql = where.toSQLBuilder()
                if (expressSql.trim().isNotBlank()) {
                    append(" WHERE ")
                    append(expressSql)
                }
                // ORDER BY and LIMIT are added only for an SQLWhere, even when its condition SQL
                // is blank. For example, offset 20 with limit 10 appends " LIMIT 20, 10", and a
                // limit of 0 or less adds no LIMIT.
                if (where is SQLWhere) {
                    if (where.sorts.isNotEmpty()) {
                        where.sorts.joinTo(
                            buffer = this,
                            separator = ", ",
                            prefix = " ORDER BY ",
                            postfix = ""
                        ) { sort ->
                            "${sort.column.columnName} ${sort.order.name.uppercase()}"
                        }
                    }
                    if (where.limit > 0) {
                        append(" LIMIT ${where.offset}, ${where.limit}")
                    }
                }
            }
        }.toString()
        // 2. execute
        return executeQuery(sql, where?.bindArgs()?.toTypedArray())
            .map {
                // Result columns are matched to table columns by name, ignoring case; result
                // columns with no match are dropped.
                table.newRow { row ->
                    it.forEach { columnName, columnValue ->
                        // 按列名(忽略大小写)匹配表中的列
                        val column = table.columns.firstOrNull { column -> column.columnName.equals(columnName, true) }
                        if (column != null) {
                            // Non-null database values are turned into column values by
                            // valueFromDB, and nulls are stored as null.
                            row[column] = if (columnValue != null) column.columnType.valueFromDB(columnValue) else null
                        }
                    }
                }
            }
    }

    /**
     * Each SQLAlterTable runs as its own ALTER TABLE statement, in the order given, and each run
     * clears the metadata cache.
     */
    fun alter(table: Table, vararg sql: SQLAlterTable) {
        sql.forEach {
            executeUpdate("ALTER TABLE ${table.tableName} ${it.toSQLBuilder()}")
        }
    }
}
