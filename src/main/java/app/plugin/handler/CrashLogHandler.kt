/*
 * Bridges Flutter logging calls to analytics events and Bugly crash reports. Events are tracked
 * only while an activity is attached. reportCrash turns the Dart exception text and stack-frame
 * maps into a throwable and posts it through CrashHelper.
 */
package app.plugin.handler

import app.AppConfig
import app.analytics.Analytics
import app.crash.CrashHelper
import app.plugin.ActivityAwarePlugin
import app.plugin.api.CrashLogApi
import app.util.showShortToast
import com.dorrerix.flutter.sdk.flutter_sdk_base.util.FlutterError

class CrashLogHandler : ActivityAwarePlugin(),CrashLogApi {
    override fun initSdk(appKey: String, channel: String) {
    }

    override fun logAction(actionName: String) {
    }

    override fun logSimpleEvent(eventName: String) {
        getActivityOrNull()?.let {
            Analytics.trackEvent(it, eventName)
        }
    }

    override fun logError(errorMsg: String) {
    }

    override fun logEvent(eventName: String, eventParameters: MutableMap<String, String>) {
        getActivityOrNull()?.let { Analytics.trackEvent(it, eventName, eventParameters) }
    }

    override fun logPage(eventName: String) {

    }

    override fun reportCrash(
        exception: String,
        stackTraceElements: MutableList<MutableMap<String, String>>,
        reason: String,
        information: String
    ) {
        // In debug builds a toast warns that Bugly is not initialized, but the report is still
        // posted.
        if (AppConfig.isDebug() && !CrashHelper.isInitialized()) {
            getActivityOrNull()?.let {
                it.showShortToast("没有初始化BuglyCrash")
            }
        }
        // For example, exception X, reason "in build" and information "none" give "X. Error thrown
        // in build. information: none".
        val msg = "$exception. Error thrown $reason. information: $information"
        val ex = FlutterError(msg)
        // Frames whose map cannot be converted are dropped, so the trace may be shorter than the
        // list.
        ex.stackTrace = stackTraceElements.mapNotNull { it.toStackTraceElement() }.toTypedArray()
        CrashHelper.reportException(ex)
    }

    override fun setUserId(userId: String) {
        CrashHelper.setUserId(userId)
    }

    private fun Map<String, String>.toStackTraceElement(): StackTraceElement? {
        try {
            val fileName: String? = this["file"]
            // A missing line gives 0 and a missing class gives an empty name. A non-numeric line
            // or a missing method throws inside the try, and the function then returns null.
            val lineNumber = this["line"]?.toInt() ?: 0
            val className: String? = this["class"] ?: ""
            val methodName: String? = this["method"]
            return StackTraceElement(className, methodName, fileName, lineNumber)
        } catch (e: Exception) {
        }
        return null
    }
}
