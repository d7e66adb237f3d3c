/*
 * Bridges an OkHttp callback to a suspended coroutine that expects an AuthEntity. onResponse fails
 * non-2xx statuses other than 500 at once and passes the rest to handleResponse. handleResponse
 * reads the body, lets ResponseErrorHandler inspect JSON bodies (500s only when hasError flags
 * one), and decodes the data field, or else the whole body, with a Moshi adapter. onFailure and
 * every caught exception resume the continuation with an exception.
 */
package app.network

import app.util.MoshiProvider
import app.network.call.BaseCall
import com.squareup.moshi.Types
import com.dorrerix.network.entity.AuthEntity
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
 * Special implementation class for handling AuthEntity type responses
 */
class AuthEntityResponseCallback(
    private val continuation: CancellableContinuation<AuthEntity>,
    private val call: BaseCall
) : Callback {

    override fun onResponse(call: Call, response: Response) {
        Timber.d("networklog onResponse code: ${response.code}")
        // The call's cache flag is handed to handleError together with the request URL.
        val cacheable = this.call.isCacheEnabled()
        Timber.d("networklog HandleResponseUtil handle code: ${response.code}")
        // 500 responses may still carry an error body that is handled below
        if (!response.isSuccessful && response.code != 500) {
            // Non-2xx codes other than 500 fail here with the HTTP reason phrase, and the body
            // is closed unread.
            response.close()
            continuation.resumeWithException(MessageException(response.message))
            return
        }

        try {
            // Anything thrown while reading or parsing, including JSONException, Moshi errors and
            // whatever ResponseErrorHandler throws, is caught below and delivered to the awaiting
            // coroutine.
            val result = handleResponse(response, cacheable)
            continuation.resume(result)
        } catch (e: Exception) {
            // The stack trace goes to NetworkManager's log before the same exception is passed on
            // unchanged.
            NetworkManager.log(e.stackTraceToString())
            continuation.resumeWithException(e)
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        Timber.d("networklog onFailure")
        // IOException messages can be null, and the caller then gets a MessageException with an
        // empty message.
        continuation.resumeWithException(MessageException(e.message ?: ""))
    }

    @Throws(IOException::class)
    private fun handleResponse(response: Response, cacheable: Boolean): AuthEntity {
        Timber.d("networklog handleResponse response code: ${response.code} body: ${response.body}")
        val url = response.request.url
        // string() reads the whole body into memory and closes it, so the body can be read only
        // once; a missing body counts as empty and leads to the MessageException below.
        val body = response.body?.string() ?: ""
        val isEmptyResponse = body.isEmpty()
        
        // Special handling for Object type, return empty object directly
        if (isEmptyResponse && AuthEntity::class == Any::class) {
            return Any() as AuthEntity
        }

        if (isEmptyResponse){
            throw MessageException("response 数据为空")
        }

        // Handle server error
        if(response.code == 500){
            // isValidJson runs first, so JSONObject(body) is built only from JSON. A 500 whose
            // body is not JSON, or whose JSON hasError does not flag, becomes ServerException with
            // code 500.
            if (JsonUtils.isValidJson(body) && ResponseErrorHandler.hasError(JSONObject(body))){
                ResponseErrorHandler.handleError(body, cacheable, url)
            }else{
                throw ServerException("服务器错误", 500)
            }
        }else{
            // Try to parse error information
            if (JsonUtils.isValidJson(body)){
                // On a 2xx, every valid-JSON body goes to handleError with the request URL and the
                // cache flag before decoding, and decoding continues only if that call returns.
                ResponseErrorHandler.handleError(body, cacheable, url)
            }
        }

        val kClass = AuthEntity::class
        val result: AuthEntity = if (kClass == Any::class) {
            Any() as AuthEntity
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
            val type = typeOf<AuthEntity>().arguments.firstOrNull()?.type
                ?: throw DataParseException("typeOf return null")
            val clazz = if (type.toString() != String::class.qualifiedName) {
                Class.forName(type.toString())
            } else {
                String::class.java
            }

            // Create ParameterizedType for List<clazz>
            val parameterizedType = Types.newParameterizedType(List::class.java, clazz)
            MoshiProvider.createMoshi()
                .adapter<AuthEntity>(parameterizedType)
                .fromJson(arrayData)
                ?: throw DataParseException("moshi fromJson return null json: $arrayData")
        } else {
            // 处理非List类型，正常返回 data 字段内容
            val adapter = MoshiProvider.createMoshi().adapter(AuthEntity::class.java)
            // For AuthEntity the last branch applies. JSONObject(body) throws JSONException when
            // the body is not a JSON object, and onResponse reports that through the continuation.
            val jsonObject = JSONObject(body)
            // isNull is true when data is absent or JSON null, and the whole body is then decoded.
            // Example: {"code":0,"data":{"id":1}} gives content {"id":1}, because optString
            // renders a nested object as its JSON text.
            val content = if (!jsonObject.isNull("data")) {
                jsonObject.optString("data")
            } else {
                body
            }

            if (AuthEntity::class.java == String::class.java) {
                content as AuthEntity
            } else {
                // If Moshi returns null, the result is a DataParseException that carries the full
                // body.
                adapter.fromJson(content) ?: throw DataParseException("moshi fromJson return null content: $body")
            }
        }
        Timber.d("okhttp result :$result")
        return result
    }
}
