/*
 * Builds a POST OkHttp Call whose body is the params serialized as one JSON object with media type
 * application/json. Like GetCall, it throws MessageException when NetworkManager has no base URL.
 */
package app.network.call

import app.network.MessageException
import app.network.NetworkManager
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

class PostCall(callParams: CallParams) : BaseCall(callParams) {

    override fun execute(): Call {

        if (NetworkManager.getBaseUrl().isEmpty()) {
            throw MessageException("network 还没有初始化成功")
        }
        val json = JSONObject()
        // Null values are dropped and lists become JSON arrays, so {ids=[1,2], name="a", x=null}
        // sends {"ids":[1,2],"name":"a"}.
        getParams().forEach {
            val value = it.value
            if (value == null) {
                return@forEach
            }
            if (value is List<*>) {
                val array = JSONArray()
                value.forEach { item ->
                    array.put(item)
                }
                json.put(it.key, array)

            } else {
                json.put(it.key, value)
            }
        }

        val body: RequestBody =
            RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
        val request: Request = Request.Builder()
            .url(fullUrl())
            .post(body)
            .build()
        return getClient().newCall(request)
    }


}
