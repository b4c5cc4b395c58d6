/*
 * Hosts the site inside one WebView and keeps a full-screen cover over it until the first page has
 * actually been drawn. It also routes links, downloads, back presses and push setup around that
 * WebView. onCreate builds the views in code, shows the cover, creates the WebView and loads a
 * deep link, the saved history or the launch URL. SiteClient and SiteChromeClient write page
 * events into shared flags (coverShown, coverToken, navSeq, clearHistoryOnLoad, historyFromLaunch,
 * errorPageFor). The back handler, the cover timers and the reveal probes all read those flags. A
 * failed main-frame load is replaced by a bundled offline page, and retry reloads the URL that
 * failed.
 */
package com.solranix.app

import android.Manifest
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

/**
 * Only one WebView is live at a time. webViewReady guards every call that can run before
 * createWebView or after the WebView is destroyed.
 */
class MainActivity : AppCompatActivity() {

    /**
     * root is a vertical stack: the status scrim, the container that fills the remaining space,
     * and the nav scrim. Both scrims get their heights from the system bar insets.
     */
    private lateinit var root: LinearLayout
    private lateinit var statusScrim: View
    private lateinit var container: FrameLayout
    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    private lateinit var navScrim: View

    /**
     * Starts GONE and is shown only by coverSpinnerTask, one second after the cover appears.
     */
    private lateinit var coverSpinner: ProgressBar

    /**
     * Starts GONE and is shown only by coverSlowTask, eight seconds after the cover appears.
     */
    private lateinit var coverSlow: TextView

    private lateinit var cover: FrameLayout

    /**
     * Holds the icon, spinner and slow-network text. applyEdgeToEdge shifts it vertically so it
     * lines up with the system splash.
     */
    private lateinit var coverInner: FrameLayout
    private var coverShown = false

    /**
     * SystemClock.elapsedRealtime when the activity stopped. Zero means there is no pending stop;
     * notifyPageOfResume reads it and resets it.
     */
    private var stoppedAt = 0L

    /**
     * Set once in initPush. notificationPermissionState reports "unsupported" while it is false.
     */
    var pushAvailable: Boolean = false
        private set

    /**
     * True when the bottom of the history is the launch URL that the app loaded itself. The back
     * handler then exits instead of going home.
     */
    private var historyFromLaunch = false
    /**
     * When set, the next onPageFinished that is not for the offline page or the failed URL it
     * stands in for wipes the history. Until then, back presses do not walk into the history that
     * is about to be discarded.
     */
    private var clearHistoryOnLoad = false
    /**
     * The value historyFromLaunch takes at the moment a pending history wipe happens.
     */
    private var rootFromLaunchOnClear = false
    /**
     * Uptime of the first back press in a press-twice-to-exit sequence. Zero when not armed.
     */
    private var exitArmedAt = 0L
    /**
     * Last main-frame URL that failed to load. retry reloads it if it is a site URL.
     */
    private var failedUrl: String? = null
    /**
     * URL that the offline page is currently standing in for. Finish and reveal handling skip this
     * URL.
     */
    private var errorPageFor: String? = null
    /**
     * Limits the notification prompt to once per activity instance.
     */
    private var askedThisRun = false

    /**
     * Incremented on every onPageStarted. A reveal probe started for an earlier navigation sees
     * the mismatch and stops.
     */
    private var navSeq = 0L
    private val mainHandler = Handler(Looper.getMainLooper())
    private val launchUrl by lazy { getString(R.string.launchUrl) }
    /**
     * Appended to the WebView's default user agent in createWebView.
     */
    private val userAgentSuffix by lazy { " SolraNixApp/${App.versionName(this)} (${App.appKey(this)})" }
    private lateinit var fileChooser: FileChooser
    /**
     * Incremented by each showCover and passed as the VisualStateCallback request id. Only
     * callbacks belonging to the current cover can hide it.
     */
    private var coverToken = 0L
    /**
     * Set by onNewIntent so the resume that follows a deep link does not send ek:resume to the
     * page.
     */
    private var skipNextResume = false
    /**
     * True once a page has committed visible while the current cover is up.
     */
    private var coverCommitted = false
    /**
     * Set when the cap timer fired while a load was in progress but nothing had committed.
     * onPageCommitVisible then restarts the cap.
     */
    private var coverCapDue = false
    /**
     * The login page gets at most one extra cap period per cover.
     */
    private var coverCapExtended = false

    /**
     * True only for site URLs whose path is exactly /login or lies under /login/. For example,
     * /login/otp gives true and /loginx gives false.
     */
    private fun isLoginUrl(url: String?): Boolean {
        if (url == null || !App.isSiteUrl(url)) return false
        val path = Uri.parse(url).path ?: return false
        return path == "/login" || path.startsWith("/login/")
    }

    /**
     * The checks run in order. With no WebView the app exits. On the offline page, back steps over
     * it. Otherwise a normal back is taken unless a history wipe is pending or the previous entry
     * is the login page. Failing all that, the handler goes home or arms the exit.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (!webViewReady()) { exitApp(); return }
            if (isOfflinePage(webView.url)) {
                val list = webView.copyBackForwardList()
                // At index 2 or more there is a real page before both the failed entry and the
                // offline entry. Dropping the pending wipe keeps that returning page from being
                // treated as a new root.
                if (list.currentIndex >= 2) {
                    clearHistoryOnLoad = false
                    // Step over the failed page as well as the offline page.
                    webView.goBackOrForward(-2)
                } else {
                    pressAgainToExit(exitActivity = true)
                }
                return
            }
            val hasBack = webView.canGoBack()
            // A pending wipe means the earlier entries are about to be discarded, so going back
            // into them is refused.
            val backBlocked = hasBack && clearHistoryOnLoad
            val backTarget = previousUrl()
            // A back press that would land on the login page falls through to the home-or-exit
            // choice instead.
            val backIntoLogin = isLoginUrl(backTarget)
            if (hasBack && !backBlocked && !backIntoLogin) {
                webView.goBack()
                return
            }
            val current = webView.url
            when {
                // Goes home only from a non-home site page with the cover hidden, and only when
                // the history is not launch-rooted or there is still back history. Example: a
                // deep-linked project page with no history and historyFromLaunch false goes home.
                // A launch-rooted page with no back history arms the exit instead.
                !isHomeUrl(current) && (!historyFromLaunch || hasBack) && !coverShown && App.isSiteUrl(current) -> goHome()
                else -> pressAgainToExit()
            }
        }
    }

    @Volatile
    var pageOrigin: String = ""
        private set

    /**
     * These tasks check coverShown, so a task that runs late after hideCover changes nothing.
     */
    private val coverSpinnerTask = Runnable { if (coverShown) coverSpinner.visibility = View.VISIBLE }
    private val coverSlowTask = Runnable { if (coverShown) coverSlow.visibility = View.VISIBLE }
    private val coverCapTask = Runnable { onCoverCap() }

    /**
     * Registered in onCreate, as the Activity Result API requires, before the activity starts. The
     * grant result is ignored; the callback only records that the question was asked.
     */
    private lateinit var permissionLauncher: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        // The androidx splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        buildLayout()
        setContentView(root)
        applyEdgeToEdge()
        // The cover goes up before the WebView exists, so the first load never shows an empty
        // container.
        showCover()
        fileChooser = FileChooser(this, getString(R.string.providerAuthority))
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { _ -> App.markNotificationAsked(this) }
        // createWebView adds the WebView into container, so it must run after buildLayout.
        createWebView()

        onBackPressedDispatcher.addCallback(this, backCallback)
        initPush()

        // A deep link is honoured only on a fresh start. On recreation, the saved history wins and
        // the intent is ignored.
        val deepLink = if (savedInstanceState == null) deepLinkFrom(intent) else null
        when {
            deepLink != null -> {
                // Removing the extra stops later reads of this same intent from treating it as a
                // deep link again.
                intent.removeExtra(PushService.EXTRA_URL)
                webView.loadUrl(deepLink)
            }
            // restoreState returns null when nothing could be restored. That case falls through to
            // the launch URL.
            savedInstanceState != null && webView.restoreState(savedInstanceState) != null -> {
                // History restored from the saved state.
            }
            else -> {
                // Only the launch URL chosen by the app counts as a launch-rooted history.
                historyFromLaunch = true
                webView.loadUrl(launchUrl)
            }
        }
    }

    /**
     * Loads a deep link into the existing WebView while keeping its history. A missing deep link,
     * or a WebView that is not ready, means nothing is loaded.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val deepLink = deepLinkFrom(intent) ?: return
        intent.removeExtra(PushService.EXTRA_URL)
        if (!webViewReady()) return
        // With an empty history the deep-linked page becomes the root, so it is no longer
        // launch-rooted.
        if (webView.copyBackForwardList().size == 0) historyFromLaunch = false
        // A history wipe that is still pending must not mark the deep-linked page as
        // launch-rooted.
        rootFromLaunchOnClear = false
        webView.loadUrl(deepLink)
        // The onResume that follows this intent is caused by the link, not by the user returning,
        // so ek:resume is suppressed.
        skipNextResume = true
    }

    override fun onResume() {
        super.onResume()
        // Companion flag that is true only between onResume and onPause.
        isForeground = true
        if (webViewReady()) webView.onResume()
        PushService.clearAll(this)
        notifyPageOfResume()
    }

    override fun onPause() {
        isForeground = false
        // Writes the in-memory cookies to storage, so the session survives if the process is
        // killed while in the background.
        CookieManager.getInstance().flush()
        if (webViewReady()) webView.onPause()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Recorded for notifyPageOfResume to measure how long the app was away.
        stoppedAt = SystemClock.elapsedRealtime()
    }

    // Tells the page how long the app was in the background, unless the
    // return was caused by a deep link or the file chooser.
    private fun notifyPageOfResume() {
        // Reads and resets both flags first, so each stop is reported at most once. Example:
        // stopped at 100000 ms and resumed at 160000 ms sends awayMs 60000. The first resume after
        // onCreate sends nothing because stoppedAt is still 0.
        val stopped = stoppedAt
        val skip = skipNextResume
        stoppedAt = 0L
        skipNextResume = false
        // The isInitialized check guards the lateinit field before consumeReturn is asked whether
        // this resume came from the chooser.
        val fromChooser = ::fileChooser.isInitialized && fileChooser.consumeReturn()
        if (stopped != 0L && !skip && !fromChooser && webViewReady()) {
            val awayMs = SystemClock.elapsedRealtime() - stopped
            PushService.dispatchPageEvent(webView, PushService.EVENT_RESUME, JSONObject().put("awayMs", awayMs))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's back/forward list so onCreate can restore it after recreation.
        if (webViewReady()) webView.saveState(outState)
    }

    override fun onDestroy() {
        // PushService is detached before the WebView is destroyed, so it no longer holds this
        // WebView.
        PushService.attach(null)
        // Drops the cover timers, pending probe reposts and the delayed permission prompt, so none
        // of them run against a destroyed activity.
        mainHandler.removeCallbacksAndMessages(null)
        if (webViewReady()) {
            // The WebView is removed from its parent before destroy is called.
            container.removeView(webView)
            webView.destroy()
        }
        super.onDestroy()
    }

    /**
     * The container stacks the WebView (added later at index 0), a 3 dp progress bar at the top,
     * and the cover above both.
     */
    private fun buildLayout() {
        val statusColor = ContextCompat.getColor(this, R.color.splash_bg)
        val barColor = ContextCompat.getColor(this, R.color.colorPrimary)

        // Both scrims start at zero height. The insets listener sizes them to the system bars.
        statusScrim = View(this).apply { setBackgroundColor(BAR_COLOR) }
        navScrim = View(this).apply { setBackgroundColor(BAR_COLOR) }

        container = FrameLayout(this).apply { setBackgroundColor(statusColor) }

        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            setIndeterminate(false)
            progressTintList = ColorStateList.valueOf(barColor)
            progressBackgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
            visibility = View.GONE
        }
        container.addView(progress, FrameLayout.LayoutParams(MATCH_PARENT, dp(3), Gravity.TOP))

        cover = buildCover(statusColor, barColor)
        container.addView(cover, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(statusColor)
            addView(statusScrim, LinearLayout.LayoutParams(MATCH_PARENT, 0))
            // Weight 1 with zero height makes the container take whatever the two scrims leave.
            addView(container, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(navScrim, LinearLayout.LayoutParams(MATCH_PARENT, 0))
        }
    }

    /**
     * Draws behind the system bars and replaces them with scrims, so web content never sits under
     * a bar.
     */
    private fun applyEdgeToEdge() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())

            // Left and right insets become padding. Top and bottom are handled by the scrims
            // instead.
            v.setPadding(bars.left, 0, bars.right, 0)
            statusScrim.layoutParams = statusScrim.layoutParams.apply { height = bars.top }
            // Uses the larger of the navigation bar and the keyboard, so the page shrinks above an
            // open keyboard. Example: bar 48 px and keyboard 300 px gives 300 px.
            navScrim.layoutParams = navScrim.layoutParams.apply { height = maxOf(bars.bottom, ime.bottom) }
            statusScrim.requestLayout()
            navScrim.requestLayout()
            // Keep the cover content centred on the system splash position.
            coverInner.translationY = (bars.bottom - bars.top) / 2f
            // Consuming the insets stops child views from applying them a second time.
            WindowInsetsCompat.CONSUMED
        }
        val controller = WindowInsetsControllerCompat(window, root)
        // BAR_COLOR is opaque white with luminance 1, so both bars are set to light appearance,
        // which means dark icons.
        controller.isAppearanceLightStatusBars =
            ColorUtils.calculateLuminance(BAR_COLOR) > 0.5
        controller.isAppearanceLightNavigationBars =
            ColorUtils.calculateLuminance(BAR_COLOR) > 0.5
    }

    /**
     * Rounds to the nearest pixel. Example: 3 dp at density 2.75 gives 8.25 + 0.5, which truncates
     * to 8.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun buildCover(bg: Int, primary: Int): FrameLayout {
        val icon = ImageView(this).apply {
            setImageResource(R.drawable.splash_icon)
            scaleType = ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        coverSpinner = ProgressBar(this).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(primary)
            translationY = dp(COVER_SPINNER_OFFSET_DP).toFloat()
            visibility = View.GONE
        }

        // The text colour is chosen against the cover background, dark grey on light and
        // translucent white on dark.
        val slowColor = if (ColorUtils.calculateLuminance(bg) > 0.5) 0xFF64748B.toInt()
                        else 0xCCFFFFFF.toInt()
        coverSlow = TextView(this).apply {
            text = "اینترنت کند است؛ کمی صبر کنید…"
            textSize = 14f
            setTextColor(slowColor)
            gravity = Gravity.CENTER
            setPadding(dp(24), 0, dp(24), 0)
            translationY = dp(COVER_TEXT_OFFSET_DP).toFloat()
            visibility = View.GONE
        }

        // The icon, spinner and text are all centred. The spinner and text are pushed down by
        // translationY so they appear below the icon.
        coverInner = FrameLayout(this).apply {
            addView(icon, FrameLayout.LayoutParams(dp(COVER_ICON_DP), dp(COVER_ICON_DP), Gravity.CENTER))
            addView(coverSpinner, FrameLayout.LayoutParams(dp(COVER_SPINNER_DP), dp(COVER_SPINNER_DP), Gravity.CENTER))
            addView(coverSlow, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
        }
        return FrameLayout(this).apply {
            setBackgroundColor(bg)
            // Clickable, so touches are consumed by the cover and never reach the WebView
            // underneath.
            isClickable = true
            contentDescription = "در حال بارگذاری"
            visibility = View.GONE
            addView(coverInner, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
    }

    /**
     * Resets all cover state and restarts the spinner, slow-text and cap timers. Raising the token
     * invalidates every visual-state callback and probe started for an earlier cover.
     */
    private fun showCover() {
        coverToken++
        coverShown = true
        coverCommitted = false
        coverCapDue = false
        coverCapExtended = false
        mainHandler.removeCallbacks(coverSpinnerTask)
        mainHandler.removeCallbacks(coverSlowTask)
        mainHandler.removeCallbacks(coverCapTask)
        // Stops any fade left over from an earlier hide, which would otherwise keep lowering alpha
        // on the new cover.
        cover.animate().cancel()
        cover.alpha = 1f
        coverSpinner.visibility = View.GONE
        coverSlow.visibility = View.GONE
        cover.visibility = View.VISIBLE
        mainHandler.postDelayed(coverSpinnerTask, COVER_SPINNER_MS)
        mainHandler.postDelayed(coverSlowTask, COVER_SLOW_MS)
        mainHandler.postDelayed(coverCapTask, COVER_MAX_MS)
    }

    /**
     * Does nothing if the cover is already hidden. The view is set GONE after the fade only if
     * showCover has not run again in the meantime.
     */
    internal fun hideCover() {
        if (!coverShown) return
        coverShown = false
        mainHandler.removeCallbacks(coverSpinnerTask)
        mainHandler.removeCallbacks(coverSlowTask)
        mainHandler.removeCallbacks(coverCapTask)
        cover.animate().alpha(0f).setDuration(COVER_FADE_MS).withEndAction {
            if (!coverShown) cover.visibility = View.GONE
        }.start()
        // The first time the cover is hidden, the notification prompt is scheduled.
        maybeAskNotificationPermission(if (webViewReady()) webView.url else null)
    }

    /**
     * Runs 15 s after showCover. If a load is still in progress and nothing has committed, it
     * waits for the commit and then gives another 15 s. A login page still loading gets one extra
     * 15 s. Every other case hides the cover. Example: progress is 40 at 15 s with no commit; a
     * commit at 20 s moves the cap to 35 s.
     */
    private fun onCoverCap() {
        val progressStuck =
            progress.progress in 1 until 100
        if (!coverCommitted && progressStuck) {
            coverCapDue = true
            return
        }
        if (progressStuck && !coverCapExtended && webViewReady() &&
            isLoginUrl(webView.url)) {
            coverCapExtended = true
            mainHandler.postDelayed(coverCapTask, COVER_MAX_MS)
            return
        }
        hideCover()
    }

    /**
     * The offline page hides the cover at once. For an http(s) page, the code waits for the next
     * frame that reflects the DOM and hides the cover only if the token still matches.
     */
    private fun afterPageFinished(view: WebView, url: String?) {
        if (isOfflinePage(url)) {
            errorPageFor = null
            hideCover()
            return
        }
        // The URL the offline page replaces is skipped, because the offline page's own finish
        // handles the cover.
        if (url == null || url == errorPageFor) return
        if (!url.startsWith("https://") && !url.startsWith("http://")) return
        view.postVisualStateCallback(coverToken,
            object : WebView.VisualStateCallback() {
                override fun onComplete(requestId: Long) {
                    if (isDestroyed || !webViewReady()) return
                    // A callback from a WebView that was replaced after a renderer crash is
                    // ignored.
                    if (view !== webView) return
                    // The WebView starts transparent so the cover's background shows through. It
                    // turns white only once real content is drawn.
                    view.setBackgroundColor(Color.WHITE)
                    if (requestId == coverToken) hideCover()
                }
            })
    }

    /**
     * Returns null when there is no earlier entry, at index 0 or with an empty list.
     */
    private fun previousUrl(): String? {
        val list = webView.copyBackForwardList()
        val index = list.currentIndex
        if (index <= 0) return null
        return list.getItemAtIndex(index - 1)?.url
    }

    /**
     * Starts from onPageCommitVisible while the cover is up. Login pages use a stricter readiness
     * script than other site pages.
     */
    private fun revealWhenParsed(view: WebView, url: String?) {
        if (url == null || url == errorPageFor) return
        if (!App.isSiteUrl(url)) return
        probeWhenParsed(view,
            if (isLoginUrl(url)) LOGIN_SHELL_READY_JS else PAGE_PARSED_JS,
            coverToken, navSeq)
    }

    /**
     * A probe stops once the activity is destroyed, the cover is hidden or re-shown, a new
     * navigation has started, or the WebView has been replaced.
     */
    private fun isRevealStale(view: WebView, token: Long, seq: Long): Boolean =
        isDestroyed || !coverShown || token != coverToken || seq != navSeq ||
            !webViewReady() || view !== webView

    // Polls the page until the script reports it ready, then hides the cover once drawn.
    private fun probeWhenParsed(view: WebView, script: String, token: Long, seq: Long) {
        // Checked again before each evaluation, since it runs from a delayed repost.
        if (isRevealStale(view, token, seq)) return
        view.evaluateJavascript(script) { result ->
            if (isRevealStale(view, token, seq)) return@evaluateJavascript
            // The result is the JSON text of the script's value, so only a boolean true reads as
            // "true". Other results retry every 200 ms with no limit. The cap timer ends the loop
            // by hiding the cover, which makes the probe stale.
            if (result != "true") {
                mainHandler.postDelayed(
                    {
                        probeWhenParsed(
                            view,
                            script,
                            token,
                            seq,
                        )
                    },
                    COVER_PROBE_MS,
                )
                return@evaluateJavascript
            }
            // The token is reused as the request id. The stale check, not the id, decides whether
            // the cover is hidden.
            view.postVisualStateCallback(token, object : WebView.VisualStateCallback() {
                override fun onComplete(requestId: Long) {
                    if (isRevealStale(view, token, seq)) return
                    view.setBackgroundColor(Color.WHITE)
                    hideCover()
                }
            })
        }
    }

    /**
     * Home is any site URL with one of HOME_PATHS or the path of the launch URL.
     */
    private fun isHomeUrl(url: String?): Boolean {
        if (url == null || !App.isSiteUrl(url)) return false
        val path = Uri.parse(url).path ?: return false
        return path in HOME_PATHS || path == Uri.parse(launchUrl).path
    }

    private fun webViewReady(): Boolean = ::webView.isInitialized

    private fun createWebView() {
        webView = WebView(this)
        // Transparent until afterPageFinished or a probe turns it white, so the container and
        // cover colours show while loading.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
            mediaPlaybackRequiresUserGesture = false
            // https pages may not load http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // This blocks file and content URLs from page content. Bundled assets such as the
            // offline page still load.
            allowFileAccess = false
            allowContentAccess = false
            // With multiple windows off, links that ask for a new window load in this same
            // WebView.
            setSupportMultipleWindows(false)
            setJavaScriptCanOpenWindowsAutomatically(false)
            cacheMode = WebSettings.LOAD_DEFAULT
            // Extends the default user agent instead of replacing it.
            userAgentString = "$userAgentString$userAgentSuffix"
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Only first-party cookies are accepted for this WebView.
            setAcceptThirdPartyCookies(webView, false)
        }

        // NativeBridge is exposed to the page's JavaScript under the name SolraNixNative.
        webView.addJavascriptInterface(NativeBridge(this), NativeBridge.NAME)
        webView.webViewClient = SiteClient()
        webView.webChromeClient = SiteChromeClient()
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            handleDownload(url, userAgent, contentDisposition, mimetype)
        }

        // Index 0 keeps the progress bar and cover above the WebView.
        container.addView(webView, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // PushService is handed each new WebView, including the one made after a renderer crash.
        PushService.attach(webView)
    }

    /**
     * The new WebView has no history. It reloads the crashed page if that was a site URL,
     * otherwise the launch URL.
     */
    private fun recreateWebView(reloadUrl: String?) {
        container.removeView(webView)
        webView.destroy()
        showCover()
        createWebView()
        // Only the launch-URL fallback counts as launch-rooted.
        historyFromLaunch = !App.isSiteUrl(reloadUrl)
        clearHistoryOnLoad = false
        webView.loadUrl(if (App.isSiteUrl(reloadUrl)) reloadUrl!! else launchUrl)
    }

    /**
     * The history is wiped when the launch page finishes, and the launch page then counts as the
     * root.
     */
    private fun goHome() {
        rootFromLaunchOnClear = true
        clearHistoryOnLoad = true
        webView.loadUrl(launchUrl)
    }

    /**
     * Two presses within 2000 ms exit. Example: presses at 1000 and 2500 exit. A second press at
     * 3500 only re-arms and shows the toast again.
     */
    private fun pressAgainToExit(exitActivity: Boolean = false) {
        val now = SystemClock.uptimeMillis()
        if (exitArmedAt != 0L && now - exitArmedAt <= EXIT_PRESS_WINDOW_MS) {
            exitArmedAt = 0L
            // From the offline page the activity finishes. Elsewhere the task is only moved to the
            // back.
            if (exitActivity) finish() else exitApp()
        } else {
            exitArmedAt = now
            toast("برای خروج، دوباره دکمه\u0654 بازگشت را بزنید")
        }
    }

    private fun exitApp() {
        // moveTaskToBack returns false when the task cannot be moved. finish is then used instead.
        if (!moveTaskToBack(true)) finish()
    }

    /**
     * Returns true when the WebView must not load the URI. That covers URIs opened elsewhere and
     * non-asset file URIs, which are blocked without being opened. Plain http, phone, mail,
     * messaging and store schemes open outside. https stays inside unless its host is on the
     * open-outside list, and unknown schemes open outside.
     */
    private fun routeUrl(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        val urlString = uri.toString()
        return when (scheme) {
            "http", "tel", "mailto", "sms", "smsto", "whatsapp", "market", "bazaar", "myket" -> {
                openExternal(urlString)
                true
            }
            "intent" -> {
                openIntentUri(urlString)
                true
            }
            "blob", "data", "javascript", "about" -> false
            "file" -> !urlString.startsWith(ASSET_PREFIX)
            "https" -> {
                val host = uri.host?.lowercase()
                when {
                    host == null -> false
                    App.isSiteHost(host) -> false
                    isOpenOutsideHost(host, uri.path.orEmpty()) -> {
                        openExternal(urlString)
                        true
                    }
                    else -> false
                }
            }
            else -> {
                openExternal(urlString)
                true
            }
        }
    }

    /**
     * A fixed list of hosts, with their subdomains, that open in an outside app. Paths under /maps
     * are matched only on the general google.com domains.
     */
    private fun isOpenOutsideHost(host: String, path: String): Boolean = when {
        host.isHostUnder("instagram.com") -> true
        host.isHostUnder("t.me") -> true
        host.isHostUnder("wa.me") -> true
        host.isHostUnder("youtube.com") -> true
        host.isHostUnder("youtu.be") -> true
        host == "maps.google.com" -> true
        host == "maps.app.goo.gl" -> true
        host.isHostUnder("google.com") && path.startsWith("/maps") -> true
        else -> false
    }

    /**
     * Matches the domain itself or a subdomain. Example: m.wa.me matches "wa.me" but xwa.me does
     * not, because a dot must come before the domain.
     */
    private fun String.isHostUnder(domain: String) =
        this == domain || endsWith(".$domain")

    /**
     * A URL that cannot be parsed is dropped silently. If no app can handle it, or the system
     * refuses, a toast is shown instead.
     */
    fun openExternal(url: String) {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            toast("برنامه\u200cای برای باز کردن این لینک روی گوشی نیست")
        } catch (_: SecurityException) {
            toast("باز کردن این لینک ممکن نیست")
        }
    }

    /**
     * Parses an intent: URI and clears its component and selector, adding BROWSABLE. The intent
     * then resolves only to browsable activities that match its action and data.
     */
    private fun openIntentUri(url: String) {
        val intent = runCatching { Intent.parseUri(url, Intent.URI_INTENT_SCHEME) }.getOrNull()
            ?: return
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            openFallback(intent)
        } catch (_: SecurityException) {
            openFallback(intent)
        }
    }

    /**
     * Fallback order: a site fallback URL loads in the WebView, another https fallback opens
     * outside, and otherwise the store page for the target package is opened. When there is no
     * package, a toast is shown.
     */
    private fun openFallback(intent: Intent) {
        val fallback = intent.getStringExtra("browser_fallback_url")
        when {
            App.isSiteUrl(fallback) -> webView.loadUrl(fallback!!)
            fallback != null && fallback.startsWith("https://") -> openExternal(fallback)
            intent.`package` != null ->
                openExternal("market://details?id=${intent.`package`}")
            else -> toast("برنامه\u0654 لازم روی گوشی نصب نیست")
        }
    }

    /**
     * Only the url extra is read, and only when it is a site URL (App.isSiteUrl). Anything else
     * is ignored.
     */
    private fun deepLinkFrom(intent: Intent?): String? {
        val url = intent?.getStringExtra(PushService.EXTRA_URL) ?: return null
        return if (App.isSiteUrl(url)) url else null
    }

    /**
     * Reloads the failed site URL, or the launch URL if there is none. The history is wiped when
     * it loads, and the new root counts as launch-rooted only when the launch URL was reloaded.
     */
    fun retry() {
        val url = failedUrl?.takeIf { App.isSiteUrl(it) } ?: launchUrl
        failedUrl = null
        errorPageFor = null
        clearHistoryOnLoad = true
        rootFromLaunchOnClear = url == launchUrl
        showCover()
        webView.loadUrl(url)
    }

    /**
     * Only http(s) URLs are queued. The WebView's cookies and user agent are passed along so that
     * downloads needing a login can succeed. Any failure, including a bad URI or the enqueue call,
     * falls back to opening the URL outside.
     */
    private fun handleDownload(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?) {
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            toast("این فایل قابلِ دانلود نیست")
            return
        }
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
        try {
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                addRequestHeader("User-Agent", userAgent ?: webView.settings.userAgentString)
                if (!mimetype.isNullOrEmpty()) setMimeType(mimetype)
                setTitle(fileName)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // From Android Q, DownloadManager can write to the public Downloads folder. Older
                // versions use the app's own external Downloads folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                } else {
                    setDestinationInExternalFilesDir(this@MainActivity, Environment.DIRECTORY_DOWNLOADS, fileName)
                }
            }
            val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            toast("دانلود شروع شد: $fileName")
        } catch (e: Throwable) {
            openExternal(url)
        }
    }

    /**
     * Push is enabled only when a FirebaseApp has been initialised. The token arrives
     * asynchronously; a non-blank token is cached and passed to the page. runCatching swallows any
     * exception from the setup.
     */
    private fun initPush() {
        pushAvailable = runCatching { FirebaseApp.getApps(this).isNotEmpty() }.getOrDefault(false)
        if (!pushAvailable) return
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                if (!token.isNullOrBlank()) {
                    PushService.cacheToken(this, token)
                    PushService.notifyPageOfToken(token)
                }
            }
        }
    }

    /**
     * On Android 13+, a grant with notifications switched off reads "denied". A denial after
     * asking with no rationale left also reads "denied". Any other ungranted state reads
     * "default". Below 13 the result depends only on whether notifications are enabled.
     */
    fun notificationPermissionState(): String {
        if (!pushAvailable) return "unsupported"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            return when {
                granted && NotificationManagerCompat.from(this).areNotificationsEnabled() -> "granted"
                granted -> "denied"
                App.notificationAsked(this) && !shouldShowRequestPermissionRationale(
                    Manifest.permission.POST_NOTIFICATIONS) -> "denied"
                else -> "default"
            }
        }
        return if (NotificationManagerCompat.from(this).areNotificationsEnabled()) "granted" else "denied"
    }

    /**
     * Runs once per activity and never on the offline page. The prompt comes 800 ms later and is
     * skipped if the activity is finishing by then.
     */
    private fun maybeAskNotificationPermission(url: String?) {
        if (askedThisRun || isOfflinePage(url)) return
        askedThisRun = true
        mainHandler.postDelayed({
            if (isFinishing) return@postDelayed
            requestNotificationPermission()
        }, 800)
    }

    /**
     * Tries the app's notification settings first, then the app details screen. If neither exists,
     * nothing happens.
     */
    fun openNotificationSettings() {
        val intents = listOf(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName"))
        )
        for (intent in intents) {
            try {
                startActivity(intent)
                return
            } catch (_: ActivityNotFoundException) {
            }
        }
    }

    /**
     * Does nothing below Android 13 or when the permission is already granted. A launch that fails
     * still records that the question was asked.
     */
    fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) return
        try {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } catch (_: Throwable) {
            App.markNotificationAsked(this)
        }
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private inner class SiteClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // A user tap that loads a new main-frame page inside the WebView means the next wiped
            // root is not the launch page.
            val routed = routeUrl(request.url)
            if (!routed && request.isForMainFrame && request.hasGesture() &&
                !request.isRedirect) {
                rootFromLaunchOnClear = false
            }
            return routed
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // The origin is cleared during a load, so a reader never sees the previous page's
            // origin. The offline page's errorPageFor is kept; any other start clears it.
            pageOrigin = ""
            progress.visibility = View.VISIBLE
            navSeq++
            if (url != errorPageFor && !isOfflinePage(url)) errorPageFor = null
        }

        /**
         * While the cover is up, this marks the commit, restarts a deferred cap and starts the
         * reveal probe. When the cover is already hidden, it only schedules the notification
         * prompt.
         */
        override fun onPageCommitVisible(view: WebView, url: String?) {
            super.onPageCommitVisible(view, url)
            if (coverShown) {
                coverCommitted = true
                if (coverCapDue) {
                    coverCapDue = false
                    mainHandler.postDelayed(coverCapTask, COVER_MAX_MS)
                }
                revealWhenParsed(view, url)
                return
            }
            maybeAskNotificationPermission(url)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            progress.visibility = View.GONE
            // The offline page, and the failed URL it stands in for, are skipped so the wipe
            // happens on the next real page. After the wipe, the root's launch status comes from
            // rootFromLaunchOnClear.
            if (clearHistoryOnLoad && !isOfflinePage(url) && url != errorPageFor) {
                clearHistoryOnLoad = false
                view.clearHistory()
                historyFromLaunch = rootFromLaunchOnClear
            }
            afterPageFinished(view, url)
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
            // The origin is refreshed whenever the visited history changes.
            pageOrigin = originOf(url)
        }

        override fun onReceivedError(
            view: WebView, request: WebResourceRequest, error: WebResourceError,
        ) {
            super.onReceivedError(view, request, error)
            // Subresource errors are ignored. The offline page's own errors are skipped so the
            // code cannot loop loading it.
            if (!request.isForMainFrame) return
            val url = request.url.toString()
            if (isOfflinePage(url)) return
            failedUrl = url
            errorPageFor = url
            view.loadUrl(OFFLINE_URL)
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            val url = view.url
            // The URL is read before the WebView is destroyed. Recreation is posted so it runs
            // after this callback returns.
            mainHandler.post { recreateWebView(url) }
            // Returning true reports the crash as handled, so the app process is not killed with
            // the renderer.
            return true
        }
    }

    private inner class SiteChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            progress.progress = newProgress
            // The bar shows only while a load is between 1 and 99 percent.
            val visible = newProgress in 1 until 100
            progress.visibility = if (visible) View.VISIBLE else View.GONE
        }

        override fun onShowFileChooser(
            view: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean = fileChooser.open(filePathCallback, fileChooserParams)

        override fun onGeolocationPermissionsShowPrompt(
            origin: String?, callback: GeolocationPermissions.Callback,
        ) {
            // Geolocation is always denied and the denial is not retained.
            callback.invoke(origin, false, false)
        }
    }

    companion object {
        const val ASSET_PREFIX = "file:///android_asset/"
        const val OFFLINE_URL = "file:///android_asset/offline.html"
        /**
         * Opaque white, behind both system bars.
         */
        const val BAR_COLOR = Color.WHITE

        @Volatile
        var isForeground: Boolean = false

        /**
         * Uses a prefix match, so the offline page with a query or fragment still matches.
         */
        fun isOfflinePage(url: String?): Boolean =
            url != null && url.startsWith(OFFLINE_URL)

        fun originOf(url: String?): String {
            if (url.isNullOrEmpty()) return ""
            val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return ""
            val scheme = uri.scheme?.lowercase() ?: return ""
            if (scheme == "file") return "file://"
            val host = uri.host?.lowercase() ?: return ""
            return "$scheme://$host"
        }

        /**
         * The launch URL's path also counts as home; see isHomeUrl.
         */
        private val HOME_PATHS = setOf(
            "/dashboard/projects",
            "/dashboard/my-projects",
            "/login",
        )

        private const val EXIT_PRESS_WINDOW_MS = 2000L
        private const val COVER_SPINNER_MS = 1_000L
        private const val COVER_SLOW_MS = 8_000L
        /**
         * Also the length of the cap extensions in onCoverCap and onPageCommitVisible.
         */
        private const val COVER_MAX_MS = 15_000L
        private const val COVER_FADE_MS = 200L
        private const val COVER_PROBE_MS = 200L
        /**
         * True once the document has finished parsing.
         */
        private const val PAGE_PARSED_JS = "document.readyState!=='loading'"
        /**
         * Requires the data-ek-native attribute on the root element. When a loading element is
         * present, ready means it is displayed as flex. Otherwise main must have children and
         * parsing must be done.
         */
        private const val LOGIN_SHELL_READY_JS =
            "(function(){var d=document.documentElement;if(!d.hasAttribute('data-ek-native'))return false;var l=document.querySelector('.ek-app-loading');if(l)return getComputedStyle(l).display==='flex';var m=document.querySelector('main');return !!m&&m.childElementCount>0&&document.readyState!=='loading'})()"

        /**
         * Sizes and offsets for the cover, in dp.
         */
        private const val COVER_ICON_DP = 288
        private const val COVER_TEXT_OFFSET_DP = 148
        private const val COVER_SPINNER_OFFSET_DP = 104
        private const val COVER_SPINNER_DP = 28
    }
}
