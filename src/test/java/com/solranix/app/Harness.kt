/*
 * Test helpers: launch the app as Android does and find the views MainActivity builds in code.
 */
package com.solranix.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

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

fun coverOf(activity: MainActivity): View =
    find(activity.window.decorView) { it.contentDescription == "در حال بارگذاری" }!!
