/*
 * Settings for one BaseCall; the defaults are no params, caching on, and the client from
 * NetworkManager.getClient(), evaluated for each new instance.
 */
package app.network.call

import app.network.NetworkManager
import okhttp3.OkHttpClient

data class CallParams(
    val url: String,
    val params: Map<String, Any> = mapOf(),
    val cacheEnabled: Boolean = true,
    val client: OkHttpClient = NetworkManager.getClient()
)
