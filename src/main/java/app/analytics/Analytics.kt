/*
 * Sends a named event to MobclickAgent, passing the parameter map only when it has entries.
 */
package app.analytics

import android.content.Context
import com.umeng.analytics.MobclickAgent

object Analytics{
  fun trackEvent(context: Context, name: String, parameters: Map<String,String> = emptyMap() ) {
    when {
      parameters.isEmpty() -> MobclickAgent.onEvent(context, name)
      else -> MobclickAgent.onEvent(context, name, parameters)
    }
  }
}
