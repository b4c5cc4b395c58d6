/*
 * Exercises MainActivity under Robolectric: start and state restore, the loading cover, link
 * routing, back navigation, offline handling, downloads, notification taps, resume events,
 * renderer loss and geolocation. Each test launches the activity through the harness and takes its
 * WebView. It then plays the page engine's side by calling the WebViewClient and WebChromeClient
 * held by the shadow, and advances the main looper with idle(). The cover depends on that order:
 * commit, an answered readiness probe, a drawn frame from the renderer shadow, then idle time.
 * Most checks read the shadow's last loaded URL, history or last evaluated script, so they only
 * see the most recent call.
 */
package com.solranix.app

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** App makes the push channel; MainActivity loads the launch URL under the cover. */
    @Test
    fun startLoadsLaunchUrlWithBridgeUnderCover() {
        val app = RuntimeEnvironment.getApplication()
        // The application object must be App, which creates the push channel checked next.
        assertTrue(app is App)
        val channels = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(channels.getNotificationChannel(app.getString(R.string.push_channel_id)))

        val controller = launch()
        val web = webViewOf(controller.get())
        assertEquals(LAUNCH_URL, shadowOf(web).lastLoadedUrl)
        // The WebView's default user agent is kept, with an app marker carrying version 1.0 and
        // the karfarma name appended.
        assertTrue(web.settings.userAgentString.endsWith(" SolraNixApp/1.0 (karfarma)"))
        assertTrue(web.settings.javaScriptEnabled)
        // The bridge is already registered under NativeBridge.NAME once setup returns.
        assertNotNull(shadowOf(web).getJavascriptInterface(NativeBridge.NAME))
        // The cover is up from the start and stays until the page is ready and drawn.
        assertEquals(View.VISIBLE, coverOf(controller.get()).visibility)

        // Recreation restores the saved history instead of loading the launch URL.
        shadowOf(web).pushEntryToHistory("https://solranix.com/projects/3")
        // Saving state and building a fresh activity from the bundle should restore WebView
        // history, so the restored top entry loads, not LAUNCH_URL.
        val state = Bundle()
        controller.saveInstanceState(state)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        assertEquals("https://solranix.com/projects/3", webViewOf(again).url)
        assertEquals("https://solranix.com/projects/3", shadowOf(webViewOf(again)).lastLoadedUrl)
    }

    /** Spinner, slow text, readiness probe, drawn frame. */
    @Test
    fun coverWaitsForReadyPageAndDrawnFrame() {
        val activity = launch().get()
        val web = webViewOf(activity)
        // Children 1 and 2 of the cover's inner group are taken as the spinner and the slow text,
        // so reordering the cover's layout breaks this lookup.
        val inner = coverOf(activity).getChildAt(0) as ViewGroup
        val (spinner, slow) = inner.getChildAt(1) to inner.getChildAt(2)
        idle(1000)
        assertEquals(View.VISIBLE, spinner.visibility)
        assertEquals(View.GONE, slow.visibility)
        // After 1 s only the spinner shows; by 8 s in total the slow text is visible, so its delay
        // lies between those two points.
        idle(7000)
        assertEquals(View.VISIBLE, slow.visibility)

        // A commit starts the readiness probe, a script that is true once the document has left
        // the loading state.
        shadowOf(web).webViewClient.onPageCommitVisible(web, LAUNCH_URL)
        assertEquals("document.readyState!=='loading'", shadowOf(web).lastEvaluatedJavascript)
        val first = shadowOf(web).lastEvaluatedJavascriptCallback
        // A false answer schedules another probe, and after 200 ms a new callback object exists,
        // so the probe polls rather than waiting once.
        first.onReceiveValue("false")
        idle(200)
        val second = shadowOf(web).lastEvaluatedJavascriptCallback
        assertNotSame(first, second)
        // A true answer alone keeps the cover; only the next drawn frame plus 300 ms takes it
        // down.
        second.onReceiveValue("true")
        assertEquals(View.VISIBLE, coverOf(activity).visibility)
        renderer(web).drawFrame()
        idle(300)
        assertEquals(View.GONE, coverOf(activity).visibility)
    }

    /**
     * The 15 s cap counts from the commit, not from launch, and the login page gets one extra
     * period. A finished and drawn page lifts the cover without waiting for the cap.
     */
    @Test
    fun coverCapWaitsForCommitAndExtendsLoginOnce() {
        // A load stuck before any commit defers the cap until 15 s after the commit.
        var activity = launch().get()
        var web = webViewOf(activity)
        // Progress 40 is a load in flight with no commit; 16 s is past 15 s, yet the cover stays.
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        idle(16000)
        assertEquals(View.VISIBLE, coverOf(activity).visibility)
        shadowOf(web).webViewClient.onPageCommitVisible(web, LAUNCH_URL)
        // At 14.8 s after the commit the cover still shows, and at 15.3 s it is gone.
        idle(14800)
        assertEquals(View.VISIBLE, coverOf(activity).visibility)
        idle(500)
        assertEquals(View.GONE, coverOf(activity).visibility)

        // The login page, committed but still loading, gets one more period, with its stricter probe.
        activity = launch("https://solranix.com/login").get()
        web = webViewOf(activity)
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        shadowOf(web).webViewClient.onPageCommitVisible(web, "https://solranix.com/login")
        // The login page gets a different probe script, one that looks for data-ek-native instead
        // of readyState alone.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("data-ek-native"))
        // At 29.8 s after the commit the cover still shows, and at 30.3 s it is gone: two 15 s
        // periods, with the extension granted once.
        idle(29800)
        assertEquals(View.VISIBLE, coverOf(activity).visibility)
        idle(500)
        assertEquals(View.GONE, coverOf(activity).visibility)

        // A finished page hides it too, once drawn.
        activity = launch().get()
        // showPage runs start, history, finish and a frame, then idles 300 ms, which is enough for
        // a finished page to lift the cover.
        showPage(webViewOf(activity), LAUNCH_URL)
        assertEquals(View.GONE, coverOf(activity).visibility)
    }

    /** What stays in the WebView, what opens outside, what is blocked. */
    @Test
    fun linksRouteBySchemeAndHost() {
        val activity = launch().get()
        val web = webViewOf(activity)
        val started = shadowOf(activity)
        for (url in listOf("https://solranix.com/x", "https://xwa.me/", "https://www.google.com/search",
                "file:///android_asset/offline.html", "about:blank", "data:text/html,x")) {
            // These stay in the WebView: https site pages, another https host, a search page, the
            // bundled asset folder, about:blank and data URLs.
            assertFalse(url, route(web, url))
        }
        // A file URL outside android_asset is claimed by the app but not opened; the next check
        // shows nothing was started for it.
        assertTrue(route(web, "file:///data/data/com.solranix.app/x"))
        assertNull(started.nextStartedActivity)
        for (url in listOf("http://solranix.com/", "tel:123", "mailto:a@b.c", "sms:1", "whatsapp://send",
                "market://details?id=x", "bazaar://x", "myket://x", "foo:bar", "https://www.instagram.com/x",
                "https://t.me/x", "https://wa.me/1", "https://m.youtube.com/x", "https://youtu.be/x",
                "https://maps.google.com/", "https://maps.app.goo.gl/x", "https://www.google.com/maps/place")) {
            // Each of these is handled outside and starts an activity whose data is the URL
            // unchanged: plain http even for the site, phone, mail, sms, store and messaging
            // schemes, unknown schemes, and social, video and map hosts.
            assertTrue(url, route(web, url))
            assertEquals(url, started.nextStartedActivity.dataString)
        }
    }

    /**
     * An intent: link is started as browsable with its component dropped. When nothing resolves,
     * the test steps through the fallbacks in order. First is browser_fallback_url, loaded in
     * place if it is a site page and opened outside otherwise. Next is the store page for the
     * package, and last a toast.
     */
    @Test
    fun intentLinksOpenBrowsableOrFallBack() {
        val activity = launch().get()
        val web = webViewOf(activity)
        val started = shadowOf(activity)
        assertTrue(route(web, "intent://scan/#Intent;scheme=zxing;package=com.x;component=com.x/.Scan;end"))
        val intent = started.nextStartedActivity
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(intent.component)

        // Nothing handles the intent: the fallbacks, with only the store and the browser installed.
        shadowOf(activity.application).checkActivities(true)
        for (url in listOf("market://details?id=com.x", "https://example.com/app")) {
            shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other"; name = "Other" } })
        }
        // The fallback is percent-encoded in the link; decoded, it is a site page, so it loads in
        // the WebView.
        route(web, "intent://x#Intent;scheme=zz;S.browser_fallback_url=https%3A%2F%2Fsolranix.com%2Fhelp;end")
        assertEquals("https://solranix.com/help", shadowOf(web).lastLoadedUrl)
        route(web, "intent://x#Intent;scheme=zz;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fapp;end")
        assertEquals("https://example.com/app", started.nextStartedActivity.dataString)
        // With no fallback but a package, the store page for that package opens.
        route(web, "intent://x#Intent;scheme=zz;package=com.x;end")
        assertEquals("market://details?id=com.x", started.nextStartedActivity.dataString)
        // With neither fallback nor package, only a toast is shown.
        route(web, "intent://x#Intent;scheme=zz;end")
        assertEquals("برنامه\u0654 لازم روی گوشی نصب نیست", ShadowToast.getTextOfLatestToast())
    }

    /** Normal back, then the choices when it can't or mustn't go back. */
    @Test
    fun backGoesBackSkipsLoginGoesHomeAndExitsOnSecondPress() {
        val activity = launch().get()
        val web = webViewOf(activity)
        fun back() = activity.onBackPressedDispatcher.onBackPressed()
        showPage(web, LAUNCH_URL)
        // A second history entry lets the WebView go back, so back is a plain goBack to
        // LAUNCH_URL.
        shadowOf(web).pushEntryToHistory("https://solranix.com/projects/1")
        back()
        assertEquals(LAUNCH_URL, web.url)

        // Back into /login is skipped: a deep page goes home, wiping the history when home loads.
        shadowOf(web).pushEntryToHistory("https://solranix.com/login")
        shadowOf(web).pushEntryToHistory("https://solranix.com/projects/1")
        back()
        // The count is still 1 from the first press: this press did not go back onto /login but
        // loaded LAUNCH_URL instead.
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals(LAUNCH_URL, shadowOf(web).lastLoadedUrl)
        showPage(web, LAUNCH_URL)
        // History is cleared only after home has loaded and shown, which leaves home with nothing
        // behind it.
        assertTrue(shadowOf(web).wasClearHistoryCalled())

        // Home with no history: press twice within 2 s to exit; a later press only re-arms.
        back()
        // The first press at home with empty history only shows the exit hint.
        assertEquals("برای خروج، دوباره دکمه\u0654 بازگشت را بزنید", ShadowToast.getTextOfLatestToast())
        // After 2.5 s the hint has lapsed, so this press only re-arms. A press 1.5 s later falls
        // within 2 s and moves the task to the back.
        idle(2500)
        back()
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        idle(1500)
        back()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun backFromDeepLinkGoesHomeAndStepsOverOfflinePage() {
        // A deep link at start has no home entry below it, so back loads LAUNCH_URL rather than
        // leaving.
        val activity = launch("https://solranix.com/projects/9").get()
        val web = webViewOf(activity)
        showPage(web, "https://solranix.com/projects/9")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(LAUNCH_URL, shadowOf(web).lastLoadedUrl)

        showPage(web, LAUNCH_URL)
        // With the offline page on top, back lands on projects/2, not on projects/3 just below it.
        for (url in listOf("https://solranix.com/projects/2", "https://solranix.com/projects/3", MainActivity.OFFLINE_URL)) {
            shadowOf(web).pushEntryToHistory(url)
        }
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("https://solranix.com/projects/2", web.url)
    }

    /** A failed main-frame load shows the offline page; its retry reloads the failed URL. */
    @Test
    fun failedLoadShowsOfflinePageAndRetryReloads() {
        val activity = launch().get()
        val web = webViewOf(activity)
        val client = shadowOf(web).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // An error for a subresource (mainFrame false) is ignored, and the last load stays
        // LAUNCH_URL.
        client.onReceivedError(web, request("https://solranix.com/img.png", mainFrame = false), error)
        assertEquals(LAUNCH_URL, shadowOf(web).lastLoadedUrl)
        // A host lookup failure on the main frame loads the bundled offline page.
        client.onReceivedError(web, request("https://solranix.com/projects/5"), error)
        assertEquals(MainActivity.OFFLINE_URL, shadowOf(web).lastLoadedUrl)
        // The offline asset must call the bridge's retry(), its only way back.
        assertTrue(activity.assets.open("offline.html").reader().readText().contains("SolraNixNative.retry()"))

        showPage(web, MainActivity.OFFLINE_URL)
        (shadowOf(web).getJavascriptInterface(NativeBridge.NAME) as NativeBridge).retry()
        idle(0)
        assertEquals("https://solranix.com/projects/5", shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, coverOf(activity).visibility)
        showPage(web, "https://solranix.com/projects/5")
        // Once the retried page shows, history is cleared, so back cannot reach the offline page.
        assertTrue(shadowOf(web).wasClearHistoryCalled())
    }

    /** Downloads go to DownloadManager with the page's cookie and user agent. */
    @Test
    fun downloadsAreQueuedWithCookieAndUserAgent() {
        val activity = launch().get()
        val web = webViewOf(activity)
        val url = "https://solranix.com/files/report.pdf"
        // The cookie stored for the download URL must travel as the Cookie header, because
        // DownloadManager fetches without the WebView's cookie store.
        CookieManager.getInstance().setCookie(url, "sid=42")
        // The user agent passed to the listener goes into the User-Agent header.
        shadowOf(web).downloadListener.onDownloadStart(url, "UA/1", null, "application/pdf", 10)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val headers = shadowOf(downloads.getRequest(0)).requestHeaders.associate { it.first to it.second }
        assertEquals("sid=42", headers["Cookie"])
        assertEquals("UA/1", headers["User-Agent"])

        // A blob: URL is refused with a toast, and the request count stays at 1.
        shadowOf(web).downloadListener.onDownloadStart("blob:https://solranix.com/1", "UA/1", null, null, 10)
        assertEquals("این فایل قابلِ دانلود نیست", ShadowToast.getTextOfLatestToast())
        assertEquals(1, downloads.requestCount)
    }

    /** A notification tap's site url loads at start and, keeping history, on onNewIntent. */
    @Test
    fun notificationTapLoadsSitePage() {
        val controller = launch("https://solranix.com/projects/42")
        val web = webViewOf(controller.get())
        assertEquals("https://solranix.com/projects/42", shadowOf(web).lastLoadedUrl)

        // With a history entry already there, the new intent's URL loads on top without
        // clearHistory, so back returns to the earlier page.
        shadowOf(web).pushEntryToHistory("https://solranix.com/projects/42")
        // The www host counts as a site page too.
        controller.newIntent(Intent().putExtra(PushService.EXTRA_URL, "https://www.solranix.com/projects/7"))
        assertEquals("https://www.solranix.com/projects/7", shadowOf(web).lastLoadedUrl)
        assertFalse(shadowOf(web).wasClearHistoryCalled())

        // Anything but a site page is ignored.
        controller.newIntent(Intent().putExtra(PushService.EXTRA_URL, "https://evil.example/x"))
        // A URL from another host is dropped, so the last load is still the previous one.
        assertEquals("https://www.solranix.com/projects/7", shadowOf(web).lastLoadedUrl)
    }

    /** Back after a stop, the site page gets ek:resume with awayMs; notifications are cleared. */
    @Test
    fun resumeAfterStopSendsResumeEventAndClearsNotifications() {
        val controller = launch()
        val activity = controller.get()
        val web = webViewOf(activity)
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        // Pause and stop, post a notification, let 60 s pass on the looper clock, then come back;
        // the away time is reported as 60000 ms.
        controller.pause().stop()
        manager.notify(1, Notification.Builder(activity, activity.getString(R.string.push_channel_id)).build())
        idle(60000)
        controller.restart().resume()

        val js = shadowOf(web).lastEvaluatedJavascript
        // The script returns early unless the page's origin is one of the two site origins, so the
        // event only reaches site pages.
        assertTrue(js, js.contains("if(o!=='https://solranix.com'&&o!=='https://www.solranix.com')return;"))
        assertTrue(js, js.contains("new CustomEvent('ek:resume',{detail:{\"awayMs\":60000}})"))
        // Resuming cancels every posted notification.
        assertEquals(0, shadowOf(manager).size())

        // Not after a deep link.
        controller.pause().stop()
        // When a deep link arrives while stopped, no resume script runs on return, so the last
        // evaluated script is unchanged.
        controller.newIntent(Intent().putExtra(PushService.EXTRA_URL, "https://solranix.com/projects/1"))
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, "https://solranix.com/projects/1", false)
        controller.restart().resume()
        assertEquals(js, shadowOf(web).lastEvaluatedJavascript)
    }

    /** A gone renderer gets a new WebView that reloads the site page. */
    @Test
    fun rendererCrashReplacesWebViewAndReloads() {
        val activity = launch().get()
        val web = webViewOf(activity)
        showPage(web, "https://solranix.com/projects/8")
        // Returning true from onRenderProcessGone tells the system the app dealt with the loss, so
        // its process is not killed.
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        assertTrue(shadowOf(web).webViewClient.onRenderProcessGone(web, detail))
        // The replacement is posted, so after idle(0) there is a new WebView, the old one is
        // destroyed, the last site page reloads and the cover is up again.
        idle(0)
        val fresh = webViewOf(activity)
        assertNotSame(web, fresh)
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertEquals("https://solranix.com/projects/8", shadowOf(fresh).lastLoadedUrl)
        assertEquals(View.VISIBLE, coverOf(activity).visibility)
    }

    /** Geolocation is always denied. */
    @Test
    fun geolocationIsDenied() {
        // The allow flag passed to the callback is captured; false means the prompt was answered
        // at once with a denial.
        val web = webViewOf(launch().get())
        var answer: Boolean? = null
        shadowOf(web).webChromeClient.onGeolocationPermissionsShowPrompt("https://solranix.com",
            GeolocationPermissions.Callback { _, allow, _ -> answer = allow })
        assertEquals(false, answer)
    }
}
