package app.plugin

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * A simple plugin that knows about the activity and defaults the lifecycle callbacks
 */
open class ActivityAwarePlugin : io.flutter.embedding.engine.plugins.activity.ActivityAware {

    /**
     * Set from binding.activity on attach and reattach and cleared on both detaches, so
     * callers must handle null.
     */
    var activity: Activity? = null

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    fun getActivityOrNull(): Activity? {
        return activity
    }

    fun getFragmentActivity(): FragmentActivity? {
        // Throws ClassCastException if the held activity is not a FragmentActivity.
        return activity as FragmentActivity?
    }
}
