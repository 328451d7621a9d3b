/*
 * SQLWhere wraps another SQLExpression and delegates SQL text and bound arguments to it, while
 * also holding offset, limit and an ordered set of sorts that its own SQL building does not emit.
 */
package cn.valtetro.sqldsl.sql

import cn.valtetro.sqldsl.column.Column

/**
 * 表示SQL的条件表达式
 */
class SQLWhere(
        private val expression: SQLExpression
) : SQLExpression() {

    var offset = 0
    var limit = 0
    val sorts: MutableSet<Sort> = LinkedHashSet()

    fun limit(offset: Int, limit: Int): SQLWhere {
        this.offset = offset
        this.limit = limit
        return this
    }

    fun sort(sortField: Column<*>, sortType: SortType): SQLWhere {
        // Each sort call replaces any earlier sort order rather than adding to it.
        sorts.clear()
        sorts.add(Sort(sortField, sortType))
        return this
    }

    fun sort(vararg sort: Sort): SQLWhere {
        sorts.clear()
        sorts.addAll(sort)
        return this
    }

    override fun toSQLBuilder() = expression.toSQLBuilder()

    override fun bindArgs() = expression.bindArgs()

}
