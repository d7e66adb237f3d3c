/*
 * OkHttp callback that turns the version-check response into the result of a suspended coroutine.
 * onResponse screens the HTTP status, reads the body and lets ResponseErrorHandler inspect JSON
 * bodies. It then decodes the target type with Moshi and resumes the continuation. An exception
 * inside that work is logged through NetworkManager and resumed as a failure, while onFailure
 * handles transport errors.
 */
package app.network.review

import app.util.MoshiProvider
import app.network.DataParseException
import app.network.JsonUtils
import app.network.MessageException
import app.network.NetworkManager
import app.network.ResponseErrorHandler
import app.network.ServerException
import app.network.stackTraceToString
import app.network.call.BaseCall
import com.squareup.moshi.Types
import com.dorrerix.network.utils.CheckVersion
import kotlinx.coroutines.CancellableContinuation
import timber.log.Timber
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.typeOf

class VersionCallback(
    private val cont: CancellableContinuation<Any?>,
    private val call: BaseCall
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        Timber.d("networklog onResponse code: ${response.code}")
        // This is the cache flag of the BaseCall that created the request, not of the OkHttp Call
        // parameter with the same name; it is passed on to handleError.
        val cacheable = this.call.isCacheEnabled()
        Timber.d("networklog HandleResponseUtil handle code: ${response.code}")
        // Any non-2xx status other than 500, for example a 404, closes the response and fails with
        // the HTTP reason phrase. A 500 falls through so that its JSON error body can be examined.
        if (!response.isSuccessful && response.code != 500) {
            response.close()
            cont.resumeWithException(MessageException(response.message))
        } else {
            try {
                Timber.d(
                    "networklog handleResponse " +
                            "response code: ${response.code} " +
                            "body: ${response.body}"
                )
                val url = response.request.url
                // string() consumes the whole body and closes it; a missing body is treated as
                // empty.
                val body = response.body?.string() ?: ""
                val result: Any? = if (body.isEmpty() && CheckVersion::class == Any::class) {
                    Any() as CheckVersion
                } else {
                    // An empty body fails here, so a success status with no content does not
                    // resume with null.
                    if (body.isEmpty()) {
                        throw MessageException("response 数据为空")
                    }


                    // For 500, a JSON object flagged by hasError goes to handleError;
                    // anything else becomes ServerException with code 500.
                    if (response.code == 500) {
                        if (JsonUtils.isValidJson(body) && ResponseErrorHandler.hasError(JSONObject(body))) {
                            ResponseErrorHandler.handleError(
                                body,
                                cacheable,
                                url
                            )
                        } else {
                            throw ServerException("服务器错误", 500)
                        }

                    } else {
                        // For other statuses, a body that parses as a JSON object is always passed
                        // to handleError first. Decoding continues only if that call returns
                        // normally; bodies that are not JSON objects skip this step.
                        if (JsonUtils.isValidJson(body)) {
                            ResponseErrorHandler.handleError(
                                body,
                                cacheable,
                                url
                            )
                        }

                    }



                    //  数据解析
                    val parsed: Any? = when (CheckVersion::class) {
                        List::class -> {
                            // For a List target, an empty or "{}" body decodes "[]" to an empty
                            // list. Otherwise the "data" field, or the raw body when it is not a
                            // JSON object, is decoded as a list. Its element class is loaded by
                            // name from the first type argument, except that String is used
                            // directly.
                            if (body.isEmpty() || body == "{}") {
                                // 空数据按空数组解析，元素类型取自泛型参数
                                val elementType = typeOf<CheckVersion>().arguments.first().type
                                    ?: throw DataParseException("typeOf return null")
                                val elementClass = if (elementType.toString() != String::class.qualifiedName) {
                                    Class.forName(elementType.toString())
                                } else {
                                    String::class.java
                                }
                                MoshiProvider.createMoshi().adapter<Any>(
                                    Types.newParameterizedType(List::class.java, elementClass)
                                ).fromJson(
                                    "[]"
                                )
                                    ?: throw DataParseException("moshi fromJson return null json: []")
                            } else {
                                val dataJson = if (!JsonUtils.isValidJson(body)) {
                                    body
                                } else {
                                    JSONObject(body).optString("data")
                                }
                                // 元素类型取自泛型参数
                                val elementType = typeOf<CheckVersion>().arguments.first().type
                                    ?: throw DataParseException("typeOf return null")
                                val elementClass = if (elementType.toString() != String::class.qualifiedName) {
                                    Class.forName(elementType.toString())
                                } else {
                                    String::class.java
                                }
                                MoshiProvider.createMoshi().adapter<Any>(
                                    Types.newParameterizedType(List::class.java, elementClass)
                                ).fromJson(
                                    dataJson
                                )
                                    ?: throw DataParseException("moshi fromJson return null json: $dataJson")
                            }

                        }
                        Any::class -> {
                            Any() as CheckVersion

                        }
                        else -> {
                            // A JSON object body with a non-null "data" decodes that field's
                            // string form, so {"code":0,"data":{"review":true}} gives
                            // {"review":true}. Without "data", the whole body is decoded. A body
                            // that is not a JSON object makes JSONObject throw, and the catch
                            // below handles it.
                            val adapter = MoshiProvider.createMoshi().adapter(CheckVersion::class.java)
                            val json = JSONObject(body)
                            val content = if (!json.isNull("data")) {
                                json.optString("data")
                            } else {
                                body
                            }
                            if (CheckVersion::class.java == String::class.java) {
                                content as CheckVersion
                            } else {
                                // Moshi returns null for a JSON literal null, which becomes a
                                // DataParseException.
                                adapter.fromJson(content)
                                    ?: throw DataParseException("moshi fromJson return null content: $body")
                            }
                        }
                    }
                    Timber.d("okhttp result :$parsed")
                    parsed

                }
                // Resumes with the decoded value; StoreReviewUtil casts it to CheckVersion.
                cont.resume(result)

            } catch (e: java.lang.Exception) {
                // Errors from handleError, the ServerException for a 500 without a recognized
                // error, and parse failures all end here; each is logged and passed to the waiting
                // coroutine.
                NetworkManager.log(e.stackTraceToString())
                cont.resumeWithException(e)
            }

        }


    }

    /**
     * Transport errors, including the one raised when CallCanceller cancels the call, resume the
     * coroutine with a MessageException carrying the IO message or an empty string.
     */
    override fun onFailure(call: Call, e: IOException) {
        Timber.d("networklog onFailure")
        cont.resumeWithException(MessageException(e.message ?: ""))
    }
}
