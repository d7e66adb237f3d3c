/*
 * Holds the application context from init and builds the WeChat api from it on demand, so init
 * must come first. Until then ensureApi does nothing, and getApi answers null until ensureApi has
 * succeeded.
 */
package com.dorrerix.wechat

import android.annotation.SuppressLint
import android.content.Context
import app.util.MetaDataReader
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * The WeChat OpenSDK's api for the app's WeChat app id (the manifest's meta-data "wechatAppId").
 */
@SuppressLint("StaticFieldLeak")
object WXManager {
    private var context: Context? = null
    private var api: IWXAPI? = null

    fun init(context: Context) {
        // The application context is kept rather than the caller's, so no activity is held here.
        this.context = context.applicationContext
    }

    /**
     * Creates the api and registers the app with WeChat, once.
     */
    fun ensureApi() {
        if (api != null) return
        val context = context ?: return
        val appId = MetaDataReader.readMetaData(context, "wechatAppId") ?: ""
        api = WXAPIFactory.createWXAPI(context, appId, true).also { it.registerApp(appId) }
    }

    fun getApi(): IWXAPI? = api
}
