/*
 * Receives AppStateEvent values, and implementers branch on the sealed type.
 */
package app.lib.log.state

interface AppStateListener {
    fun onStateChanged(state: AppStateEvent)
}
