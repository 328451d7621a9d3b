package cn.valtetro.sqldsl

import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider

/**
 * Provider the KSP tool instantiates; create sets the shared logger before any processor logs.
 */
class SqlDslGenerateProcessor : SymbolProcessorProvider {

    override fun create(environment: SymbolProcessorEnvironment): SymbolProcessor {
        sLogger = environment.logger
        log("===============${this::class.simpleName}===============")
        return GenerateProcessor(environment.codeGenerator)
    }

}
