/*
 * Turns raw backend responses into results or exceptions. handleError reads a JSON body for either
 * an "error" object or a top-level "errorcode", reports the ServerException to NetworkManager and
 * throws it; hasError tells in advance whether it will throw. handleResponse is the continuation
 * side used by CommonNetwork's await: it filters the HTTP status, runs handleError, then parses
 * the body, or its "data" field, with Moshi into the reified type and resumes the continuation.
 * Being inline and reified, it is expanded at each call site, so T is the caller's concrete type.
 */
package app.network

import app.util.MoshiProvider
import com.squareup.moshi.Types
import okhttp3.HttpUrl
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber
import java.lang.reflect.ParameterizedType
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.typeOf

object ResponseErrorHandler {

    /**
     * 有可能既返回error.code，也返回errorcode
     * 一般不要出现这种情况
     * @param content String
     * @param url HttpUrl
     * @throws ServerException
     */
    fun handleError(content: String, cacheable: Boolean, url: HttpUrl) {
        Timber.d("networklog handleError content: $content url: $url")
        val content = JSONObject(content)
        // The "error" object is checked first, so when both forms are present its code and message
        // win; an "error" that is not an object is skipped and falls through to errorcode.
        if (!content.isNull("error")) {
            val error = content.optJSONObject("error")
            error?.run {
                // A missing code reads as 0. Example:
                // {"error":{"code":401,"data":{"invalidType":1}}} yields 4010, while a 401 without
                // that flag, or with no data object, stays 401.
                var code = error.optInt("code")
                val data = error.optJSONObject("data")
                //401的时候特殊处理
                data?.run {
                    if (code == 401 && optInt("invalidType") == 1) {
                        code = 4010
                    }
                }
                val msg = error.optString("message")
                // retryable follows the call's cache flag.
                val serverException = ServerException(code = code, errorMessage = msg, retryable = cacheable)
                // Reported before the throw, so the app-wide handler sees the error even when the
                // caller catches it.
                NetworkManager.reportServerException(url, serverException)
                throw serverException
            }
        }

        if (!content.isNull("errorcode")) {
            // A missing errormsg gives an empty message.
            val msg = content.optString("errormsg")
            val code = content.optInt("errorcode")
            val serverException = ServerException(code = code, errorMessage = msg, retryable = cacheable)
            NetworkManager.reportServerException(url, serverException)
            throw serverException
        }
    }

    /**
     * Counts only what handleError throws for: an "error" object or a non-null "errorcode".
     */
    fun hasError(jsonObject: JSONObject): Boolean {
        return jsonObject.optJSONObject("error") != null || !jsonObject.isNull("errorcode")
    }

    // Checks the response for server errors and resumes the continuation with the body parsed into T
    inline fun <reified T : Any> handleResponse(response: Response, continuation: Continuation<T>, cacheable: Boolean) {
        Timber.d("networklog HandleResponseUtil handle code: ${response.code}")
        // Non-2xx statuses other than 500 fail at once with the reason phrase; the response is
        // closed because its body is never read.
        if (!response.isSuccessful && response.code != 500) {
            response.close()
            continuation.resumeWithException(MessageException(response.message))
        } else {
            try {
                Timber.d("networklog handleResponse response code: ${response.code} body: ${response.body}")
                val url = response.request.url
                // string() consumes and closes the body; a missing body counts as empty.
                val content = response.body?.string() ?: ""
                val isAny = T::class == Any::class
                val result: T
                // Only T == Any accepts an empty body; e.g. await<Any>() on an empty 200 resumes
                // with a new Any().
                if (content.isEmpty() && isAny) {
                    result = Any() as T
                } else {
                    if (content.isEmpty()) {
                        throw MessageException("response 数据为空")
                    }
                    if (response.code == 500) {
                        // A 500 with a recognised error goes through handleError, which then
                        // always throws; any other 500 body fails with code 500.
                        if (!JsonUtils.isValidJson(content) || !hasError(JSONObject(content))) {
                            throw ServerException("服务器错误", 500)
                        }
                        handleError(content, cacheable, url)
                    } else if (JsonUtils.isValidJson(content)) {
                        handleError(content, cacheable, url)
                    }
                    val kClass = T::class
                    if (kClass == Any::class) {
                        result = Any() as T
                    } else if (kClass == List::class) {
                        // A body other than "{}" is read from "data" when JsonUtils accepts it, or
                        // else used whole; "{}" yields an empty list through the else branch.
                        if (content.isNotEmpty() && content != "{}") {
                            val arrayDataString = if (JsonUtils.isValidJson(content)) {
                                JSONObject(content).optString("data")
                            } else {
                                content
                            }
                            val argumentType = typeOf<T>().arguments.first().type
                                ?: throw DataParseException("typeOf return null")
                            // Example: List<String> matches "kotlin.String" and uses
                            // String::class.java; for List<Foo>, Foo is loaded by its qualified
                            // name, and a name Class.forName cannot find fails the call.
                            val clazz = if (argumentType.toString() != String::class.qualifiedName) {
                                Class.forName(argumentType.toString())
                            } else {
                                String::class.java
                            }
                            val type: ParameterizedType = Types.newParameterizedType(List::class.java, clazz)
                            result = MoshiProvider.createMoshi().adapter<T>(type).fromJson(arrayDataString)
                                ?: throw DataParseException("moshi fromJson return null json: $arrayDataString")
                        } else {
                            val argumentType = typeOf<T>().arguments.first().type
                                ?: throw DataParseException("typeOf return null")
                            val clazz = if (argumentType.toString() != String::class.qualifiedName) {
                                Class.forName(argumentType.toString())
                            } else {
                                String::class.java
                            }
                            val type: ParameterizedType = Types.newParameterizedType(List::class.java, clazz)
                            result = MoshiProvider.createMoshi().adapter<T>(type).fromJson("[]")
                                ?: throw DataParseException("moshi fromJson return null json: []")
                        }
                    } else {
                        val adapter = MoshiProvider.createMoshi().adapter(T::class.java)
                        val jsonObject = JSONObject(content)
                        // Example: {"data":{"id":"1"}} parses {"id":"1"}; with "data" absent or
                        // null the whole body is parsed, and a body that is not a JSON object
                        // throws JSONException here.
                        val data = if (!jsonObject.isNull("data")) {
                            jsonObject.optString("data")
                        } else {
                            content
                        }
                        // For String, the raw data text is returned without Moshi.
                        result = if (T::class.java == String::class.java) {
                            data as T
                        } else {
                            adapter.fromJson(data)
                                ?: throw DataParseException("moshi fromJson return null content: $content")
                        }
                    }
                    Timber.d("okhttp result :$result")
                }
                continuation.resume(result)
            } catch (e: Exception) {
                // All failures, including a ServerException from handleError, are logged with a
                // stack trace and passed on unchanged.
                NetworkManager.log(e.stackTraceToString())
                continuation.resumeWithException(e)
            }
        }
    }

}
