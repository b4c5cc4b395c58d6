package com.solranix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Job 1: App makes the push channel; MainActivity loads the launch URL under the cover. */
    @Test
    fun startLoadsLaunchUrlWithBridgeUnderCover() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        val channels = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(channels.getNotificationChannel(app.getString(R.string.push_channel_id)))

        val activity = launch().get()
        val web = webViewOf(activity)
        assertEquals("https://solranix.com/dashboard/projects?app=karfarma", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.userAgentString.endsWith(" SolraNixApp/1.0 (karfarma)"))
        assertTrue(web.settings.javaScriptEnabled)
        assertNotNull(shadowOf(web).getJavascriptInterface(NativeBridge.NAME))
        assertEquals(View.VISIBLE, coverOf(activity).visibility)
    }

    /** Job 12: a notification tap's site url loads at start and, keeping history, on onNewIntent. */
    @Test
    fun notificationTapLoadsSitePage() {
        val controller = launch("https://solranix.com/projects/42")
        val web = webViewOf(controller.get())
        assertEquals("https://solranix.com/projects/42", shadowOf(web).lastLoadedUrl)

        shadowOf(web).pushEntryToHistory("https://solranix.com/projects/42")
        controller.newIntent(Intent().putExtra(PushService.EXTRA_URL, "https://www.solranix.com/projects/7"))
        assertEquals("https://www.solranix.com/projects/7", shadowOf(web).lastLoadedUrl)
        assertFalse(shadowOf(web).wasClearHistoryCalled())

        // Anything but a site page is ignored.
        controller.newIntent(Intent().putExtra(PushService.EXTRA_URL, "https://evil.example/x"))
        assertEquals("https://www.solranix.com/projects/7", shadowOf(web).lastLoadedUrl)
    }

    /** Job 13: back after a stop, the site page gets ek:resume with awayMs; notifications are cleared. */
    @Test
    fun resumeAfterStopSendsResumeEventAndClearsNotifications() {
        val controller = launch()
        val activity = controller.get()
        val web = webViewOf(activity)
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        controller.pause().stop()
        activity.getSystemService(NotificationManager::class.java)!!
            .notify(1, Notification.Builder(activity, activity.getString(R.string.push_channel_id)).build())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        controller.restart().resume()

        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js, js.contains("if(o!=='https://solranix.com'&&o!=='https://www.solranix.com')return;"))
        assertTrue(js, js.contains("new CustomEvent('ek:resume',{detail:{\"awayMs\":60000}})"))
        assertEquals(0, notifications.size())
    }
}
