package app.plugin

import android.app.Activity
import b.o.o_2
import j.a.d.b.i.c.c_2

/**
 * A simple plugin that knows about the activity and defaults the lifecycle callbacks
 */
open class ActivityAwarePlugin : j.a.d.b.i.c.a {

    /**
     * Set from binding.i() in l and o0 and cleared in P and m0, so callers must handle null.
     */
    var activity: Activity? = null

    override fun l(binding: c_2) {
        activity = binding.i()
    }

    override fun o0(binding: c_2) {
        activity = binding.i()
    }

    override fun P() {
        activity = null
    }

    override fun m0() {
        activity = null
    }

    fun getActivityOrNull(): Activity? {
        return activity
    }

    fun getFragmentActivity(): o_2? {
        // Throws ClassCastException if the held activity is not an o_2.
        return activity as o_2?
    }
}
