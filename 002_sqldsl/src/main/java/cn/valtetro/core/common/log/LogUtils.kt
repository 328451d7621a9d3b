/*
 * Prints one stdout line prefixed with the bracketed level name.
 */
package cn.valtetro.core.common.log

object LogUtils {

    /**
     * 输出一行日志: 级别与内容
     */
    fun println(level: LogLevel, message: Any?) {
        kotlin.io.println("[$level] $message")
    }

}
