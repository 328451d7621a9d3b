/*
 * Infix builders for conditions: column operators create single tests, and and/or combine them,
 * treating the empty expression as an identity so a condition can start from
 * SQLExpression.empty().
 */
@file:JvmName("SQLExpressionKt")

package cn.valtetro.sqldsl.sql

import cn.valtetro.sqldsl.column.Column

/**
 * If either side is empty, the other is returned unchanged. Chaining a and b and c nests AndOps
 * and renders "((a) AND (b)) AND (c)".
 */
infix fun SQLExpression.and(expression: SQLExpression): SQLExpression {
    if (this is EmptySQLExpression) {
        return expression
    }
    if (expression is EmptySQLExpression) {
        return this
    }
    return AndOp(listOf(this, expression))
}

/**
 * Same identity rule as and, but it builds an OrOp.
 */
infix fun SQLExpression.or(expression: SQLExpression): SQLExpression {
    if (this is EmptySQLExpression) {
        return expression
    }
    if (expression is EmptySQLExpression) {
        return this
    }
    return OrOp(listOf(this, expression))
}

infix fun <T> Column<T>.eq(value: T): SQLExpression {
    return EqOp(this, value)
}

infix fun <T> Column<T>.inList(list: Iterable<T>): SQLExpression {
    return InListOrNotInListOp(this, list, true)
}

infix fun <T> Column<T>.notInList(list: Iterable<T>): SQLExpression {
    return InListOrNotInListOp(this, list, false)
}

/**
 * The pattern is passed as given, so wildcards such as % belong in the string.
 */
infix fun <T> Column<T>.like(arg: String): SQLExpression {
    return LikeOp(this, arg, true)
}

infix fun <T> Column<T>.notLike(arg: String): SQLExpression {
    return LikeOp(this, arg, false)
}

/**
 * Ordered comparisons for Int and Long columns, each passing its operator text to ComparisonOp.
 */
infix fun Column<Int>.less(value: Int): SQLExpression {
    return ComparisonOp(this, value, "<")
}

infix fun Column<Int>.lessEq(value: Int): SQLExpression {
    return ComparisonOp(this, value, "<=")
}

infix fun Column<Int>.greater(value: Int): SQLExpression {
    return ComparisonOp(this, value, ">")
}

infix fun Column<Int>.greaterEq(value: Int): SQLExpression {
    return ComparisonOp(this, value, ">=")
}

infix fun Column<Long>.less(value: Long): SQLExpression {
    return ComparisonOp(this, value, "<")
}

infix fun Column<Long>.lessEq(value: Long): SQLExpression {
    return ComparisonOp(this, value, "<=")
}

infix fun Column<Long>.greater(value: Long): SQLExpression {
    return ComparisonOp(this, value, ">")
}

infix fun Column<Long>.greaterEq(value: Long): SQLExpression {
    return ComparisonOp(this, value, ">=")
}
