package app.network

import app.util.MoshiProvider
import app.network.call.BaseCall
import com.squareup.moshi.Types
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.typeOf
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

/**
 * Special implementation class for handling Object type responses
 */
class ObjectResponseCallback(
    private val continuation: CancellableContinuation<Any>,
    private val call: BaseCall
) : Callback {

    override fun onResponse(call: Call, response: Response) {
        Timber.d("networklog onResponse code: ${response.code}")
        // The call's cache flag is passed, with the URL, to ResponseErrorHandler.handleError.
        val cacheable = this.call.isCacheEnabled()
        Timber.d("networklog HandleResponseUtil handle code: ${response.code}")
        // 500 responses may still carry an error body that is handled below
        if (!response.isSuccessful && response.code != 500) {
            // Any non-2xx status other than 500 ends here with the HTTP reason phrase, and the
            // body is closed unread.
            response.close()
            continuation.resumeWithException(MessageException(response.message))
            return
        }

        // Exceptions from parsing or error handling are logged and passed to the continuation, so
        // it is resumed on every path.
        try {
            val result = handleResponse(response, cacheable)
            continuation.resume(result)
        } catch (e: Exception) {
            NetworkManager.log(e.stackTraceToString())
            continuation.resumeWithException(e)
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        Timber.d("networklog onFailure")
        // A null message becomes an empty string, and the IOException itself is not attached.
        continuation.resumeWithException(MessageException(e.message ?: ""))
    }

    @Throws(IOException::class)
    private fun handleResponse(response: Response, cacheable: Boolean): Any {
        // This logs the ResponseBody object rather than its text, because the text can be read
        // only once, on the next lines.
        Timber.d("networklog handleResponse response code: ${response.code} body: ${response.body}")
        val url = response.request.url
        val body = response.body?.string() ?: ""
        val isEmptyResponse = body.isEmpty()
        
        // Special handling for Object type, return empty object directly
        if (isEmptyResponse && Any::class == Any::class) {
            // An empty body, even on a 500, resumes with a bare Any() before any error handling
            // runs.
            return Any()
        }

        if (isEmptyResponse){
            throw MessageException("response 数据为空")
        }

        // Handle server error
        if(response.code == 500){
            // A 500 reaches handleError only when it is JSON that hasError recognises, and
            // handleError then throws.
            if (JsonUtils.isValidJson(body) && ResponseErrorHandler.hasError(JSONObject(body))){
                ResponseErrorHandler.handleError(body, cacheable, url)
            }else{
                throw ServerException("服务器错误", 500)
            }
        }else{
            // Try to parse error information
            if (JsonUtils.isValidJson(body)){
                ResponseErrorHandler.handleError(body, cacheable, url)
            }
        }

        val kClass = Any::class
        // With Any as the target, the body is not deserialized, and callers get a new Any() once
        // the error checks pass.
        val result: Any = if (kClass == Any::class) {
            Any()
        } else if (kClass == List::class) {
            // Handle List type
            val arrayData = if (body.isNotEmpty() && body != "{}") {
                if(JsonUtils.isValidJson(body)){
                    JSONObject(body).optString("data")
                }else{
                    body
                }
            } else {
                "[]"
            }

            // Get generic type information
            val type = typeOf<Any>().arguments.firstOrNull()?.type
                ?: throw DataParseException("typeOf return null")
            // qualifiedName gives "kotlin.String", which Class.forName cannot load, so String is
            // mapped to its JVM class directly.
            val clazz = if (type.toString() != String::class.qualifiedName) {
                Class.forName(type.toString())
            } else {
                String::class.java
            }

            // Create ParameterizedType for List<clazz>
            val parameterizedType = Types.newParameterizedType(List::class.java, clazz)
            MoshiProvider.createMoshi()
                .adapter<Any>(parameterizedType)
                .fromJson(arrayData)
                ?: throw DataParseException("moshi fromJson return null json: $arrayData")
        } else {
            // 处理非List类型，正常返回 data 字段内容
            val adapter = MoshiProvider.createMoshi().adapter(Any::class.java)
            val jsonObject = JSONObject(body)
            val content = if (!jsonObject.isNull("data")) {
                jsonObject.optString("data")
            } else {
                body
            }

            if (Any::class.java == String::class.java) {
                content
            } else {
                adapter.fromJson(content) ?: throw DataParseException("moshi fromJson return null content: $body")
            }
        }
        Timber.d("okhttp result :$result")
        return result
    }
}
