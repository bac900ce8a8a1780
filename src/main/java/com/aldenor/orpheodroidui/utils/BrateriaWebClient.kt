/*
 * Routes links tapped in a WebView by URL scheme: "stop" links open a stop through StopLauncher,
 * tel and mailto links start a dialer or email composer, and web links go to an external app, load
 * in place or are blocked, depending on two constructor flags. Each scheme handler is open so a
 * subclass can replace it. Intent launches share one helper that returns false when no app can
 * take the intent.
 */
package com.aldenor.orpheodroidui.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.MailTo
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.aldenor.orpheodroidui.stop.StopLauncher

/**
 * externalNavigation is checked first, so with both flags true web links still leave the WebView;
 * with both false they are blocked.
 */
open class BrateriaWebClient(
    private val externalNavigation: Boolean = false,
    private val internalNavigation: Boolean = false
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val uri = request?.url
        val scheme = uri?.scheme ?: ""
        // These three schemes always report the URL as handled, whatever their handler returns, so
        // the WebView never loads them itself; a web link is loaded in place when its handler says
        // so (internal navigation). Any other scheme, including a missing one, goes to the default
        // handling.
        return when (scheme) {
            "stop" -> {
                overrideStopLoading(view, request)
                true
            }
            "http", "https" -> overrideHttpLoading(view, request)
            "tel" -> {
                overrideTelephoneLoading(view, request)
                true
            }
            "mailto" -> {
                overrideMailLoading(view, request)
                true
            }
            else -> super.shouldOverrideUrlLoading(view, request)
        }
    }

    open fun overrideStopLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val stopString = request?.url?.authority
        val stopNumber = stopString?.toIntOrNull() ?: return false
        // The intro flag is copied from the intent of the activity that hosts the WebView.
        val currentActivity = view?.context as Activity? ?: return false
        return StopLauncher.openStop(
            currentActivity,
            stopNumber,
            isIntro = currentActivity.intent.getBooleanExtra("EXTRA_STOP_IS_INTRO", false)
        )
    }

    open fun overrideHttpLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Returning true keeps the WebView from loading the link; if no app can open it
        // externally, false lets the WebView load it instead.
        return if (externalNavigation) {
            val url = request?.url ?: return false
            val intent = Intent(Intent.ACTION_VIEW, url)
            view?.context?.let { startActivity(it, intent) } ?: false
        } else !internalNavigation
    }

    open fun overrideTelephoneLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val telephone = request?.url ?: return false
        val intent = Intent(Intent.ACTION_DIAL, telephone)
        return view?.context?.let { startActivity(it, intent) } ?: false
    }

    open fun overrideMailLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request == null) return false
        val url = request.url?.toString() ?: return false
        val mailData = MailTo.parse(url)
        val intent = Intent(Intent.ACTION_SEND).apply {
            // EXTRA_EMAIL and EXTRA_CC take arrays of addresses, so the single values are wrapped.
            putExtra(Intent.EXTRA_EMAIL, arrayOf(mailData.to))
            putExtra(Intent.EXTRA_TEXT, mailData.body)
            putExtra(Intent.EXTRA_SUBJECT, mailData.subject)
            // With no cc address the extra is set to null rather than an empty array.
            putExtra(Intent.EXTRA_CC, mailData.cc?.let { arrayOf(it) })
            type = "message/rfc822"
        }
        return view?.context?.let { startActivity(it, intent) } ?: false
    }

    /**
     * The try expression yields true when an activity starts and false when none matches the
     * intent.
     */
    private fun startActivity(context: Context, intent: Intent) = try {
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
        false
    }
}
