/*
 * Table subclasses declare their columns through the typed builder methods, each of which goes
 * through registerColumn into a private ordered list that rejects duplicate names. The modifier
 * extensions primaryKey, nullable and notNull do not change a column in place: they build a new
 * Column or PrimaryKey and swap it in through replaceColumn, so callers must keep the returned
 * object. Row is an inner class that stores values per column and falls back to the column's
 * default supplier whenever a value is null or missing. Equality compares the table name and the
 * column list, while the hash uses only the name.
 */
package cn.valtetro.sqldsl.table

import cn.valtetro.core.common.json.JsonUtils
import cn.valtetro.sqldsl.DuplicateColumnException
import cn.valtetro.sqldsl.column.BlobColumnType
import cn.valtetro.sqldsl.column.BooleanColumnType
import cn.valtetro.sqldsl.column.ByteColumnType
import cn.valtetro.sqldsl.column.CharColumnType
import cn.valtetro.sqldsl.column.CharacterColumnType
import cn.valtetro.sqldsl.column.Column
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
import cn.valtetro.sqldsl.column.PrimaryKey
import cn.valtetro.sqldsl.column.ShortColumnType
import cn.valtetro.sqldsl.column.TextColumnType
import cn.valtetro.sqldsl.column.VarCharColumnType

import com.google.gson.reflect.TypeToken

import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime

import kotlin.reflect.KClass

/**
 * 表结构的抽象
 */
abstract class Table(name: String = "") {

    /**
     * 数据表名
     */
    open val tableName = if (name.isNotEmpty()) name else javaClass.simpleName
    /**
     * 数据表字段列表
     */
    private val _columns: MutableList<Column<*>> = ArrayList()
    /**
     * This returns the backing list itself behind a read-only type, so it reflects later
     * registrations and replacements.
     */
    open val columns: List<Column<*>> get() = _columns
    /**
     * 数据表主键字段
     */
    @Suppress("UNCHECKED_CAST")
    val primaryKey: PrimaryKey<Any>?
        get() = columns.firstOrNull { it is PrimaryKey<*> } as PrimaryKey<Any>?

    /**
     * 自增主键
     */
    val autoIncColumn: Column<*>?
        get() = primaryKey?.let {
            // Without a primary key, or with one not flagged auto-increment, the result is null.
            if (it.isAutoIncrement) it else null
        }

    /**
     * When pkName is empty, the name is built from the column's table, so a table named user gives
     * pk_user.
     */
    fun <T> Column<T>.primaryKey(pkName: String = "", isAutoIncrement: Boolean = false)
            = replaceColumn(this, PrimaryKey(this, if (pkName.isNotEmpty()) pkName else "pk_${table.tableName}", isAutoIncrement))

    /**
     * 创建一行数据
     */
    fun newRow() = Row()
    /**
     * The builder runs on the new row before it is returned, so callers get a row that is already
     * filled.
     */
    fun newRow(builder: (Row) -> Unit) = Row().also(builder)

    ////////////////////
    // registerColumn

    /**
     * 注册字段
     *
     * @param name    字段名称
     * @param type    字段类型
     */
    fun <T> registerColumn(name: String, type: ColumnType<*>): Column<T> {
        // The type argument T is not checked against the ColumnType, so the typed helpers below
        // are what keep the two matched.
        val column = Column<T>(this, name, type)
        addColumn(_columns, column)
        return column
    }
    fun <TColumn : Column<*>> replaceColumn(oldColumn: Column<*>, newColumn: TColumn): TColumn {
        // Removal comes before the duplicate check so that a replacement with the same name
        // passes; because the new column is appended, it moves to the end of the column order.
        _columns.remove(oldColumn)
        addColumn(_columns, newColumn)
        return newColumn
    }
    private fun addColumn(list: MutableList<Column<*>>, column: Column<*>) {
        // Names are compared with plain String equality, so only an exact, case-sensitive match
        // counts as a duplicate.
        if (list.any { it.columnName == column.columnName }) {
            throw DuplicateColumnException(column.columnName, tableName)

        } else {
            list += column
        }
    }

    ////////////////////
    // function -> set/get/clear

    /**
     * 一行数据
     */
    inner class Row {

        internal val table get() = this@Table
        /**
         * LinkedHashMap keeps insertion order, so toString lists values in the order they were
         * first set.
         */
        internal val values: MutableMap<Column<*>, Any?> = LinkedHashMap()

        internal operator fun set(column: Column<*>, value: Any?) {
            // A null value is replaced by the column's default, so setting null on a column
            // declared notNull(0) stores 0; it only throws when the default is also null and the
            // column type is not nullable.
            val columnValue = value ?: column.defaultValueFun()
            if (!column.columnType.nullable && columnValue == null) {
                throw IllegalStateException("Trying to set null to not nullable column $column")
            }
            values[column] = columnValue
        }

        /**
         * This public overload ties the value's type to the column's type, while the internal one
         * above accepts Any? for untyped callers.
         */
        operator fun <S> set(column: Column<S>, value: S) {
            val columnValue = value ?: column.defaultValueFun()
            if (!column.columnType.nullable && columnValue == null) {
                throw IllegalStateException("Trying to set null to not nullable column $column")
            }
            values[column] = columnValue
        }

        @Suppress("UNCHECKED_CAST")
        operator fun<T> get(column: Column<T>): T {
            // A missing or null entry calls the default supplier on every read without storing the
            // result.
            val value = values[column] ?: column.defaultValueFun()
            return value as T
        }

        /**
         * After clear, every get falls back to the column defaults.
         */
        fun clear() = values.clear()

        override fun toString() = "Table[${table.tableName}].Row: ${values.entries.joinToString(", ") { "${it.key.columnName}=${it.value}" }}"

    }

    ////////////////////
    // column

    /** byte类型 */
    fun byte(name: String): Column<Byte> = registerColumn(name, ByteColumnType())

    /** short类型 */
    fun short(name: String): Column<Short> = registerColumn(name, ShortColumnType())

    /** int/integer类型 */
    fun integer(name: String): Column<Int> = registerColumn(name, IntegerColumnType())

    /** long类型 */
    fun long(name: String): Column<Long> = registerColumn(name, LongColumnType())

    /** float类型 */
    fun float(name: String): Column<Float> = registerColumn(name, FloatColumnType())

    /** double类型 */
    fun double(name: String): Column<Double> = registerColumn(name, DoubleColumnType())

    /** decimal(numeric)类型 */
    fun decimal(name: String, precision: Int, scale: Int): Column<BigDecimal> = registerColumn(name, DecimalColumnType(precision, scale))

    /** character(1长度的char)类型 */
    fun character(name: String): Column<Char> = registerColumn(name, CharacterColumnType())

    /** char类型 */
    fun char(name: String, length: Int): Column<String> = registerColumn(name, CharColumnType(length))

    /** varchar类型 */
    fun varchar(name: String, length: Int): Column<String> = registerColumn(name, VarCharColumnType(length))

    /** text类型 */
    fun text(name: String): Column<String> = registerColumn(name, TextColumnType())

    /** json类型 */
    fun <T : Any> json(name: String, length: Int): Column<T> = registerColumn(name, CustomColumnType<T, String>(VarCharColumnType(length), { json: String -> JsonUtils.fromJson(json, object : TypeToken<T>(){})!! }, { JsonUtils.toJson(it) }, JsonUtils.fromJson("", object : TypeToken<T>(){})!!))

    /**
     * 自定义类型
     *
     * @param columnType    创建表的字段类型
     * @param valueFromDB   数据库字段值 -> 内存表示字段值
     * @param valueToDB     内存表示字段值 -> 数据库字段值
     * @param defaultValue  默认值
     */
    fun <T, DBTYPE: Any> custom(name: String, columnType: ColumnType<DBTYPE>, valueFromDB: DBTYPE.() -> T, valueToDB: T.() -> DBTYPE, defaultValue: T): Column<T> = registerColumn(name, CustomColumnType<T, DBTYPE>(columnType.also { it.nullable = true }, valueFromDB, valueToDB, defaultValue))

    /** blob类型 */
    fun blob(name: String): Column<ByteArray> = registerColumn(name, BlobColumnType())

    /** 布尔类型 */
    fun bool(name: String): Column<Boolean> = registerColumn(name, BooleanColumnType())

    /** 枚举类型 */
    fun <T : Enum<T>> enumeration(name: String, klass: KClass<T>, defaultValue: T): Column<T> = registerColumn(name, EnumColumnType(klass, defaultValue))

    /** 日期(LocalDate, 不考虑带时区的问题)类型 */
    fun Table.date(name: String): Column<LocalDate> = registerColumn(name, DateColumnType())

    /**
     * 日期时间(LocalDateTime, 不考虑带时区的问题)类型
     */
    fun Table.datetime(name: String): Column<LocalDateTime> = registerColumn(name, DateTimeColumnType())

    ////////////////////
    // key & constraint

    /**
     * 设置自增主键
     *
     * @receiver 主键字段定义
     */
    fun <N: Any> PrimaryKey<N>.autoIncrement(): Column<N> {
        // The flag is set on the same PrimaryKey object that is already in the column list, so no
        // replacement is needed.
        isAutoIncrement = true
        return this
    }

    ///////////////////
    // modify

    /**
     * 设置可以为空
     *
     * @receiver 字段定义
     */
    fun <T: Any> Column<T>.nullable(): Column<T> {
        // The new column reuses the receiver's name and columnType object, and replaceColumn puts
        // it in place of the receiver.
        val newColumn = Column<T>(table, columnName, columnType)
        newColumn.columnType.nullable = true
        return replaceColumn(this, newColumn)
    }

    /**
     * 设置不能为空
     *
     * @receiver 字段定义
     */
    fun <T: Any> Column<T>.notNull(defaultValueFun: () -> T): Column<T> {
        val newColumn = Column<T>(table, columnName, columnType)
        newColumn.columnType.nullable = false
        // The default is attached before the swap, so the column in the list already carries it.
        newColumn.default(defaultValueFun)
        return replaceColumn(this, newColumn)
    }
    /**
     * The constant is wrapped in a lambda that returns the same instance on every call.
     */
    fun <T: Any> Column<T>.notNull(defaultValue: T): Column<T> = notNull { defaultValue }

    ////////////////////
    // override method
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Table) return false

        if (this.tableName != other.tableName) return false
        // Column lists must be equal in order as well as content, so the same columns declared in
        // a different order make the tables unequal.
        if (this._columns != other._columns) return false

        return true
    }
    override fun hashCode(): Int {
        // Hashing only the name stays consistent with equals, because equal tables always have
        // equal names.
        return tableName.hashCode()
    }

}
