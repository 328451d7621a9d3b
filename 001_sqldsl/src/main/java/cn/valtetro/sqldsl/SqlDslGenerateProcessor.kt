/*
 * Provides the KSP entry point, which stores the environment's logger in a file-level variable and
 * hands the code generator to GenerateProcessor. File-level helpers render KSP types as KotlinPoet
 * name strings and send log messages to KSP as warnings.
 */
package cn.valtetro.sqldsl

import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.devtools.ksp.symbol.KSTypeArgument
import com.google.devtools.ksp.symbol.KSTypeReference
import com.squareup.kotlinpoet.ksp.toTypeName

class SqlDslGenerateProcessor : SymbolProcessorProvider {

    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor {
        // Until create runs, sLogger is null and anything passed to log is dropped.
        sLogger = environment.logger
        log("===============${this::class.simpleName}===============")
        return GenerateProcessor(environment.codeGenerator)
    }

}

private var sLogger: KSPLogger? = null

/**
 * 转换为类型名称字符串，无法解析时返回 null
 */
internal fun KSTypeReference.toTypeNameString(): String? {
    // Any throwable from toTypeName, for example on an unresolvable type, becomes null instead of
    // failing the round.
    return try {
        toTypeName()
    } catch (throwable: Throwable) {
        null
    }?.toString()
}

/**
 * 转换为类型名称字符串，无法解析时返回 null
 */
internal fun KSTypeArgument.toTypeNameString(): String? {
    // Same fallback for type arguments, for example a star projection that cannot be rendered.
    return try {
        toTypeName()
    } catch (throwable: Throwable) {
        null
    }?.toString()
}

/**
 * Passes through the private println below, so output goes to the KSP logger and not to stdout.
 */
fun log(message: Any? = null) {
    println(message)
}

/**
 * 以 warn 级别输出到 KSP 日志，空内容输出换行
 */
private fun println(message: Any? = null) {
    // A null message prints as "null", and an empty string is sent as a newline.
    sLogger?.warn(message.toString().ifEmpty { "\n" })
}
