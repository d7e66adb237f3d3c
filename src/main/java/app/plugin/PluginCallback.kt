/*
 * Declares a single callback, onReady, for signalling that something is ready.
 */
package app.plugin

/**
 * 接口调用回调
 */
interface PluginCallback {

    fun onReady()

}
