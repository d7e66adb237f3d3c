/*
 * Reports whether a string parses as a JSON object: empty input returns false without parsing, and
 * any parse error, including for an array such as "[1]", returns false.
 */
package app.network

import org.json.JSONObject

object JsonUtils {

    /**
     * 检查字符串是否为有效的JSON格式
     * @param content 要检查的字符串
     * @return 如果是有效JSON返回true，否则返回false
     */
    fun isValidJson(content: String): Boolean {
        return if (content.isEmpty()) {
            false
        } else {
            try {
                JSONObject(content)
                true
            } catch (e: Exception) {
                false
            }
        }
    }
}
