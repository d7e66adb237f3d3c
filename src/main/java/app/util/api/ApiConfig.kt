/*
 * Provides the Moshi adapter factory that serializes Kotlin classes through reflection.
 */
package app.util.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

object ApiConfig {
    /**
     * Reads and writes the API's Kotlin entities.
     */
    val FACTORY: JsonAdapter.Factory = KotlinJsonAdapterFactory()
}
