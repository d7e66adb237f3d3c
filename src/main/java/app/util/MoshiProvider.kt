/*
 * Each call builds a new Moshi with ApiConfig.FACTORY registered.
 */
package app.util

import app.util.api.ApiConfig
import com.squareup.moshi.Moshi

object MoshiProvider {

    fun createMoshi(): Moshi {
        return Moshi.Builder()
            .add(ApiConfig.FACTORY)
            .build()
    }
}
