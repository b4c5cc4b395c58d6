package com.solranix.app

import android.webkit.JavascriptInterface

/**
 * JavaScript bridge exposed as `window.SolraNixNative`. Every method refuses
 * to answer for a page it does not recognise.
 */
class NativeBridge(private val activity: MainActivity) {

    companion object {
        const val NAME = "SolraNixNative"
    }

    private fun trusted(): Boolean {
        // pageOrigin is read on every call, so the answer follows whichever page is loaded at that
        // moment.
        val origin = activity.pageOrigin
        return origin == App.SITE_ORIGIN || origin == "https://www.solranix.com"
    }

    /** The bundled offline screen (file://) is ours to speak to as well. */
    private fun offline(): Boolean = activity.pageOrigin == "file://"

    @JavascriptInterface
    fun app(): String {
        if (!trusted() && !offline()) return ""
        return App.appKey(activity)
    }

    @JavascriptInterface
    fun version(): String {
        if (!trusted() && !offline()) return ""
        return App.versionName(activity)
    }

    @JavascriptInterface
    fun notificationPermission(): String {
        // Untrusted pages, the offline one included, get "unsupported" rather than an empty
        // string.
        return if (trusted()) activity.notificationPermissionState() else "unsupported"
    }

    @JavascriptInterface
    fun requestNotificationPermission() {
        if (!trusted()) return
        activity.runOnUiThread { activity.requestNotificationPermission() }
    }

    @JavascriptInterface
    fun getPushToken(): String {
        return if (trusted()) PushService.cachedToken(activity) else ""
    }

    @JavascriptInterface
    fun openNotificationSettings() {
        if (!trusted()) return
        activity.runOnUiThread { activity.openNotificationSettings() }
    }

    /** Asks the shell to hand an http(s) link to the system browser. Only the
     *  site's own pages may ask. */
    @JavascriptInterface
    fun openExternal(url: String?) {
        if (!trusted() || url.isNullOrBlank()) return
        // web links only
        val lower = url.trim().lowercase()
        if (!(lower.startsWith("https://") || lower.startsWith("http://"))) return
        activity.runOnUiThread { activity.openExternal(url.trim()) }
    }

    /** Asks the activity to retry, on the UI thread. */
    @JavascriptInterface
    fun retry() {
        if (!trusted() && !offline()) return
        activity.runOnUiThread { activity.retry() }
    }
}
