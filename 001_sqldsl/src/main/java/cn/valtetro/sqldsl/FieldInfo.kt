/*
 * Holds one column property found on a Table subclass, for use when writing the generated sources.
 */
package cn.valtetro.sqldsl

internal data class FieldInfo (
    val fieldName: String,
    val fieldTypeName: String,
    val defaultValueFun: String
)
