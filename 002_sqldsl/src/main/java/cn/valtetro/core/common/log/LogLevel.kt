/*
 * Two log levels, printed by name in bracketed log prefixes.
 */
package cn.valtetro.core.common.log

/**
 * 日志级别
 */
enum class LogLevel {
    VERBOSE,
    INFO
}
