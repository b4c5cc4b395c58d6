/*
 * Test helpers: launch the app as Android does, find the views MainActivity builds in code, and play
 * the page engine's part (requests, history, drawn frames) where Robolectric's WebView records only.
 */
package com.solranix.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

const val LAUNCH_URL = "https://solranix.com/dashboard/projects?app=karfarma"

/** MainActivity from the launcher intent, with the `url` extra a notification tap carries. */
fun launch(url: String? = null): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    if (url != null) intent.putExtra(PushService.EXTRA_URL, url)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

private fun <T : View> find(v: View, match: (View) -> Boolean): T? {
    @Suppress("UNCHECKED_CAST")
    if (match(v)) return v as T
    val g = v as? ViewGroup ?: return null
    return (0 until g.childCount).firstNotNullOfOrNull { find<T>(g.getChildAt(it), match) }
}

fun webViewOf(activity: MainActivity): WebView =
    find(activity.window.decorView) { it is WebView }!!

fun coverOf(activity: MainActivity): ViewGroup =
    find(activity.window.decorView) { it.contentDescription == "در حال بارگذاری" }!!

fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** SiteClient's answer for a tapped main-frame link: true when the app handles it, not the WebView. */
fun route(web: WebView, url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url))

/** The engine's side of a page that loads and is drawn: history entry, client callbacks, a frame. */
fun showPage(web: WebView, url: String) {
    val client = shadowOf(web).webViewClient
    shadowOf(web).pushEntryToHistory(url)
    client.onPageStarted(web, url, null)
    client.doUpdateVisitedHistory(web, url, false)
    client.onPageFinished(web, url)
    renderer(web).drawFrame()
    idle(300)
}

fun renderer(web: WebView): RendererShadow = Shadow.extract(web)

/**
 * Robolectric's WebView does not serve postVisualStateCallback; this shadow (robolectric.properties)
 * keeps the callbacks until the test draws the next frame, as the renderer would.
 */
@Implements(WebView::class)
class RendererShadow : ShadowWebView() {
    private val frames = mutableListOf<Pair<Long, WebView.VisualStateCallback>>()

    @Implementation
    fun postVisualStateCallback(requestId: Long, callback: WebView.VisualStateCallback) {
        frames += requestId to callback
    }

    fun drawFrame() {
        val due = frames.toList()
        frames.clear()
        due.forEach { (id, callback) -> callback.onComplete(id) }
    }
}
