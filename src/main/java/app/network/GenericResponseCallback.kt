/*
 * Bridges an OkHttp callback to a suspended coroutine for calls whose only result is success or
 * failure. onResponse fails non-2xx statuses other than 500 with the HTTP reason phrase and passes
 * the rest to handleResponse. There, an empty body returns a fresh Any at once. Otherwise the body
 * is offered to ResponseErrorHandler when it is JSON, and a plain Any is returned, so the
 * payload's content reaches the caller only as an error. onFailure and every caught exception
 * resume the continuation with an exception.
 */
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
 * Used to handle responses of Object type
 */
class GenericResponseCallback(
    private val continuation: CancellableContinuation<Any>,
    private val call: BaseCall
) : Callback {

    override fun onResponse(call: Call, response: Response) {
        Timber.d("networklog onResponse code: ${response.code}")
        // The call's cache flag is handed on to handleError.
        val cacheable = this.call.isCacheEnabled()
        Timber.d("networklog HandleResponseUtil handle code: ${response.code}")
        // 500 responses may still carry an error body that is handled below
        if (!response.isSuccessful && response.code != 500) {
            // Only 500 among non-2xx codes is allowed through to body inspection. Others close the
            // body and resume with the reason phrase.
            response.close()
            continuation.resumeWithException(MessageException(response.message))
            return
        }

        try {
            // Each path through onResponse resumes the continuation once, with either the result
            // or the caught exception.
            val result = handleResponse(response, cacheable)
            continuation.resume(result)
        } catch (e: Exception) {
            // The stack trace is logged through NetworkManager before the same exception is
            // resumed, so the coroutine's await rethrows it.
            NetworkManager.log(e.stackTraceToString())
            continuation.resumeWithException(e)
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        Timber.d("networklog onFailure")
        // A null IOException message becomes an empty MessageException message.
        continuation.resumeWithException(MessageException(e.message ?: ""))
    }

    @Throws(IOException::class)
    private fun handleResponse(response: Response, cacheable: Boolean): Any {
        Timber.d("networklog handleResponse response code: ${response.code} body: ${response.body}")
        val url = response.request.url
        // string() consumes and closes the body, and a missing body is treated as an empty string.
        val body = response.body?.string() ?: ""
        val isEmptyResponse = body.isEmpty()
        
        // Special handling for Object type, return empty object directly
        if (isEmptyResponse && Any::class == Any::class) {
            // An empty or missing body returns here before any error check. A 500 with an empty
            // body therefore also resumes with success.
            return Any()
        }

        if (isEmptyResponse){
            throw MessageException("response 数据为空")
        }

        // Handle server error
        if(response.code == 500){
            // A 500 reaches handleError only when its body is valid JSON that hasError flags. Any
            // other 500 body throws ServerException with code 500.
            if (JsonUtils.isValidJson(body) && ResponseErrorHandler.hasError(JSONObject(body))){
                ResponseErrorHandler.handleError(body, cacheable, url)
            }else{
                throw ServerException("服务器错误", 500)
            }
        }else{
            // Try to parse error information
            if (JsonUtils.isValidJson(body)){
                // On a 2xx response, every valid-JSON body is handed to handleError with the URL
                // and cache flag. A non-JSON body skips this check and still succeeds.
                ResponseErrorHandler.handleError(body, cacheable, url)
            }
        }

        val kClass = Any::class
        val result: Any = if (kClass == Any::class) {
            // kClass is Any, so a successful non-empty body yields a new Any here and the body is
            // never decoded into a value.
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
