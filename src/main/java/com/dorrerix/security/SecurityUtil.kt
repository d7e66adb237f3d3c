/*
 * Keeps one ticket callback for the captcha flow. captcha stores the caller's callback and then
 * starts SecurityWebViewActivity on the captcha url, and the callback stays here until it is read
 * back through getTicketCallback.
 */
package com.dorrerix.security

import android.content.Context
import app.util.MetaDataReader
import com.dorrerix.security.web.SecurityWebViewActivity
import android.content.Intent

/**
 * The captcha page and the app's own hiding of its secrets. No decoder is part of this build:
 * data is handed on as it came.
 */
object SecurityUtil {
    /**
     * Starts as a no-op, so a ticket handed over before any captcha call is dropped; each captcha
     * call replaces the callback of the one before.
     */
    private var ticketCallback: (String) -> Unit = {}

    /**
     * Where the captcha page hands its ticket.
     */
    fun getTicketCallback(): (String) -> Unit = ticketCallback

    /**
     * Opens the captcha page (the manifest's meta-data "captchaUrl", with [query]); its ticket
     * goes to [onTicket].
     */
    fun captcha(context: Context, query: String, onTicket: (String) -> Unit) {
        ticketCallback = onTicket
        // The query is appended after a literal "?" as given, with no encoding, so the caller
        // passes it ready to use.
        val url = MetaDataReader.readMetaData(context, "captchaUrl") + "?" + query
        context.startActivity(Intent(context, SecurityWebViewActivity::class.java).putExtra("extra_web_view_url", url))
    }

    fun decode(data: String): String = data
}
