/*
 * Helpers that open and inspect urls through the app's Router, where each push carries a
 * RouterSource pairing the context that opens it with a page name.
 */
package com.dorrerix.router

import android.content.Context
import app.router.Router

/**
 * Where a push comes from: the context that opens it and a name for the page.
 */
class RouterSource(val context: Context, val name: String)

fun Context.routerSource(name: String): RouterSource = RouterSource(this, name)

/**
 * Names the source after the context's runtime class, so a push from an activity is named after
 * that activity.
 */
fun getRouterSource(context: Context): RouterSource = RouterSource(context, context.javaClass.simpleName)

/**
 * Opens urls through the app's [Router].
 */
object RouterPush {
    fun push(source: RouterSource, url: String) = Router.openUrl(source.context, url)

    fun getValue(url: String, key: String): String = Router.getQueryParam(url, key)

    fun hasMatch(url: String): Boolean = Router.isInAppRoute(url)
}
