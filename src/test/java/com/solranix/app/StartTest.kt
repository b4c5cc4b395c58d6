package com.solranix.app

import android.app.NotificationManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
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
}
