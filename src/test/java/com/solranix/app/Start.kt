/*
 * The start runner (README): launches the app under Robolectric as Android does, the application
 * and then MainActivity from its launcher intent (with -Durl=..., the `url` extra of a notification
 * tap), and prints what it loaded. pom.xml leaves it out of the default test run.
 */
package com.solranix.app

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launch(System.getProperty("url")?.takeIf { it.isNotEmpty() }).get()
        val web = webViewOf(activity)
        println("URL: ${shadowOf(web).lastLoadedUrl}")
        println("User agent: ${web.settings.userAgentString}")
        println("Cover up: ${coverOf(activity).visibility == View.VISIBLE}")
    }
}
