/*
 * Converts between JSON text and objects through one shared Gson instance.
 */
package cn.valtetro.core.common.json

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object JsonUtils {

    private val gson = Gson()

    /**
     * JSON 文本 -> 对象; 空文本返回该类型的空值 (空对象, 集合或数组则为空数组)
     */
    fun <T> fromJson(json: String, typeToken: TypeToken<T>): T? {
        val text = json.ifBlank {
            // Blank input becomes "[]" for collection or array types and "{}" otherwise, so the
            // result is an empty value rather than null.
            if (Collection::class.java.isAssignableFrom(typeToken.rawType) || typeToken.rawType.isArray) "[]" else "{}"
        }
        return gson.fromJson(text, typeToken)
    }

    /**
     * 对象 -> JSON 文本
     */
    fun toJson(value: Any?): String = gson.toJson(value)

}
