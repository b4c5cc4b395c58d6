/*
 * Checks that NativeBridge answers according to the page currently in the WebView, and that the
 * notification permission is requested once per run at the right moment. The current page is set
 * through doUpdateVisitedHistory or showPage, and the bridge's methods are then called directly.
 * Calls that start activities or reload post their work, so idle(0) comes before the checks.
 */
package com.solranix.app

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.provider.Settings
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeBridgeTest {
    /**
     * Runs after every test, so the FirebaseApp set up in the permission test does not change the
     * answers of other tests.
     */
    @After
    fun forgetFirebase() = FirebaseApp.clearInstancesForTest()

    /** The bridge answers the site's pages, the offline page where the code says so, no other. */
    @Test
    fun bridgeAnswersOnlyTheSiteAndOfflinePage() {
        val activity = launch().get()
        val web = webViewOf(activity)
        val bridge = shadowOf(web).getJavascriptInterface(NativeBridge.NAME) as NativeBridge
        val started = shadowOf(activity)
        fun on(url: String) = shadowOf(web).webViewClient.doUpdateVisitedHistory(web, url, false)
        // The cached token is what getPushToken returns on site pages.
        PushService.cacheToken(activity, "tok-1")

        on("https://www.solranix.com/projects")
        assertEquals("karfarma", bridge.app())
        assertEquals("1.0", bridge.version())
        // With no FirebaseApp the state is reported as unsupported.
        assertEquals("unsupported", bridge.notificationPermission()) // no Firebase configuration
        assertEquals("tok-1", bridge.getPushToken())
        // A javascript: URL is refused, and a URL with surrounding spaces is trimmed before
        // opening, so exactly one activity starts.
        bridge.openExternal("javascript:alert(1)")
        bridge.openExternal(" https://example.com/doc ")
        idle(0)
        assertEquals("https://example.com/doc", started.nextStartedActivity.dataString)
        assertNull(started.nextStartedActivity)
        bridge.openNotificationSettings()
        idle(0)
        val settings = started.nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(activity.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        bridge.requestNotificationPermission()
        idle(0)
        // Only POST_NOTIFICATIONS is requested; Robolectric records the request and also starts
        // the permission activity, which is popped next.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, started.lastRequestedPermission.requestedPermissions.single())
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started.nextStartedActivity.action)

        // The offline page still gets the app name, version and permission state, but an empty
        // token, and openExternal starts nothing, as the final check confirms.
        on(MainActivity.OFFLINE_URL)
        assertEquals("karfarma", bridge.app())
        assertEquals("1.0", bridge.version())
        assertEquals("unsupported", bridge.notificationPermission())
        assertEquals("", bridge.getPushToken())
        bridge.openExternal("https://example.com/doc")

        // A host that only begins with the site's name is not the site: every call answers empty
        // or does nothing, and retry leaves LAUNCH_URL as the last load.
        on("https://solranix.com.evil.example/")
        assertEquals("", bridge.app())
        assertEquals("", bridge.version())
        assertEquals("", bridge.getPushToken())
        bridge.openExternal("https://example.com/doc")
        bridge.openNotificationSettings()
        bridge.retry()
        idle(0)
        assertNull(started.nextStartedActivity)
        assertEquals(LAUNCH_URL, shadowOf(web).lastLoadedUrl)
    }

    /** Asked once, 800 ms after the first reveal that isn't the offline page; its state reported. */
    @Test
    fun permissionAskedOnceAfterRevealAndReported() {
        val app = RuntimeEnvironment.getApplication()
        // A minimal FirebaseOptions makes the bridge report a real state, which is default before
        // any request.
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder()
            .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("project").build())
        val activity = launch().get()
        val web = webViewOf(activity)
        val bridge = shadowOf(web).getJavascriptInterface(NativeBridge.NAME) as NativeBridge
        val shadow = shadowOf(activity)
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, LAUNCH_URL, false)
        assertEquals("default", bridge.notificationPermission())
        // Revealing the offline page does not trigger the request, even 1 s later.
        showPage(web, MainActivity.OFFLINE_URL)
        idle(1000)
        assertNull(shadow.lastRequestedPermission)
        bridge.retry()
        showPage(web, LAUNCH_URL)
        // showPage already idled 300 ms, so at 700 ms after the frame nothing has been asked, and
        // by 900 ms the request exists.
        idle(400)
        assertNull(shadow.lastRequestedPermission)
        idle(200)
        val asked = shadow.lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
        // Feeding the denial back through the activity makes the bridge treat the request as
        // already made.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))

        // Asked, denied and no rationale left: denied; with a rationale still to show: default.
        assertEquals("denied", bridge.notificationPermission())
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        assertEquals("default", bridge.notificationPermission())
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("granted", bridge.notificationPermission())
        // Even with the permission granted, notifications turned off for the app read as denied.
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals("denied", bridge.notificationPermission())

        // Once per run: a later reveal does not ask again.
        bridge.retry()
        idle(0)
        shadowOf(web).webViewClient.onPageFinished(web, LAUNCH_URL)
        renderer(web).drawFrame()
        idle(1000)
        // The same request object shows that no new request followed the later reveal.
        assertEquals(asked, shadow.lastRequestedPermission)
    }
}
