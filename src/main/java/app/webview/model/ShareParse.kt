/*
 * JSON share payload parsed by a Moshi-generated adapter; fields absent from the JSON keep their
 * empty or zero defaults.
 */
package app.webview.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class ShareParse(
  val title: String = "",
  val url: String = "",
  val imageUrl: String = "",
  val shareType: Int = 0,
  val contentType: Int = 0,
  val content: String = "",
)
