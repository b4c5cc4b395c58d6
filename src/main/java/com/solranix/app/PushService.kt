/*
 * Turns incoming push messages into system notifications and passes token and push events to the
 * live WebView page. onMessageReceived takes title, body, image, tag and url from the notification
 * part first and the data payload second. When the activity is in the foreground, it first sends a
 * push event to the page, then calls showNotification, which creates the channel, downloads a
 * bounded image and posts a notification keyed by tag. The companion holds the shared state: a
 * weak WebView reference set by attach, a main-thread Handler that every script injection goes
 * through, and a preference store for the last token. Page callbacks are silently dropped until
 * attach has supplied a WebView.
 */
package com.solranix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reçoit les messages push depuis FCM et les transforme en notification
 * système. Une notification portant le même tag remplace la précédente
 * à l'écran (notify avec le même tag).
 *
 * Les champs sont lus dans la partie "notification" du message, sinon dans
 * son payload data : on gère les deux formes.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is cached before the page is told, so cachedToken can return it even when no
        // WebView is attached yet.
        cacheToken(this, token)
        notifyPageOfToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        val notif = message.notification
        // A blank title falls through to the data value and then to the app name, so a
        // notification always has a title.
        val title = notif?.title?.takeIf { it.isNotBlank() }
                ?: data["title"]?.takeIf { it.isNotBlank() }
                ?: getString(R.string.appName)
        // Unlike the title, the data body is used even when blank, and a missing body ends as an
        // empty string.
        val body = notif?.body?.takeIf { it.isNotBlank() }
                ?: data["body"]
                ?: ""
        // imageUrl is a Uri, so it is turned into a string before the blank check.
        val image = notif?.imageUrl?.toString()?.takeIf { it.isNotBlank() }
                ?: data["image"]?.takeIf { it.isNotBlank() }
        // Tag and url are read only from the data payload, and blank values become null.
        val tag = data["tag"]?.takeIf { it.isNotBlank() }
        val url = data["url"]?.takeIf { it.isNotBlank() }
        // Au premier plan : prévient aussi la page.
        if (MainActivity.isForeground) {
            // The page event goes out before the notification, and the notification is still shown
            // while the app is in the foreground.
            notifyPageOfPush(tag, url)
        }
        // This call may block while the image downloads, bounded by the connect and read timeouts.
        showNotification(this, title, body, image, tag, url)
    }

    companion object {
        private const val TAG = "SolraNixPush"
        const val PREFS = "solranix_push"
        const val KEY_TOKEN = "fcm_token"
        const val EXTRA_URL = "url"
        private const val IMAGE_TIMEOUT_MS = 5000
        /**
         * This cap applies both to the declared length and to the bytes actually read.
         */
        private const val IMAGE_MAX_BYTES = 2 * 1024 * 1024 // 2 Mo
        private const val IMAGE_MAX_DIM = 1024

        /**
         * Référence faible vers la WebView active, pour ne pas la retenir
         * si elle est détruite alors qu'un callback FCM arrive plus tard.
         */
        @Volatile
        private var liveWebView: java.lang.ref.WeakReference<android.webkit.WebView>? = null

        @JvmStatic
        fun attach(wv: android.webkit.WebView?) {
            // Passing null clears the reference; a destroyed WebView is released anyway because
            // only a weak reference is held.
            liveWebView = if (wv == null) null else java.lang.ref.WeakReference(wv)
        }

        @JvmStatic
        fun cachedToken(ctx: Context): String {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Returns an empty string when no token was ever cached.
            return p.getString(KEY_TOKEN, "") ?: ""
        }

        @JvmStatic
        fun cacheToken(ctx: Context, token: String) {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // apply writes to disk in the background, but the in-memory value changes at once, so
            // cachedToken sees it right away.
            p.edit().putString(KEY_TOKEN, token).apply()
        }

        /**
         * Transmet le token FCM à la page web via window.__ekOnPushToken
         * (si la page l'a défini), sur le main thread (l'API WebView est
         * mono-thread).
         */
        @JvmStatic
        fun notifyPageOfToken(token: String) {
            if (token.isEmpty()) return
            // Seuls lettres, chiffres, '_', ':' et '-' : insérable tel quel dans le JS.
            val safe = token.all { ch ->
                ch.isLetterOrDigit() || ch == '_' || ch == ':' || ch == '-'
            }
            // Any other character, for example a quote, drops the token silently rather than
            // escaping it; that check is what lets the token be placed inside the quoted script
            // string below.
            if (!safe) return
            mainHandler.post {
                // The WebView is read inside the posted block because it may be collected between
                // post and run.
                val wv = liveWebView?.get() ?: return@post
                try {
                    val js = "window.__ekOnPushToken && window.__ekOnPushToken('$token')"
                    wv.evaluateJavascript(js, null)
                } catch (e: Exception) {
                    Log.w(TAG, "evaluateJavascript failed", e)
                }
            }
        }

        // === Page events : resume / push ===

        const val EVENT_RESUME = "ek:resume"
        const val EVENT_PUSH = "ek:push"

        /**
         * dispatchPageEvent rejects any event name outside this set.
         */
        private val PAGE_EVENTS = setOf(EVENT_RESUME, EVENT_PUSH)

        // Allowlist de tags/paths autorisés dans les détails d'événement.
        // Restreint à des valeurs qui ne peuvent briser un guillemet ni
        // déclencher de l'injection JS — peu importe d'où vient la valeur
        // (FCM, intent, app interne).
        private val SAFE_TAG = Regex("[A-Za-z0-9_:.-]{1,64}")
        /**
         * Both patterns must match the whole string, so one bad character, such as a space or a
         * quote, rejects the value.
         */
        private val SAFE_PATH = Regex("[A-Za-z0-9/_.-]{1,200}")

        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Dispatch a page event onto the live WebView, only when the page is
         * on the site. The injected script checks `location.origin` again
         * and does nothing if the page is anywhere else.
         */
        @JvmStatic
        fun dispatchPageEvent(wv: android.webkit.WebView, name: String, detail: org.json.JSONObject) {
            if (name !in PAGE_EVENTS) return
            // Re-posts itself, so everything below always runs on the main thread, as the WebView
            // API requires.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mainHandler.post { dispatchPageEvent(wv, name, detail) }
                return
            }
            try {
                val url = wv.url
                // App.isSiteUrl gates the current page URL before any script is built.
                if (!App.isSiteUrl(url)) return
                // detail is embedded through JSONObject.toString, which yields an object literal;
                // name is always one of the two constants, so its quotes cannot break out.
                val js = "(function(){" +
                    "var o=location.origin;" +
                    "if(o!=='${App.SITE_ORIGIN}'&&o!=='https://www.solranix.com')return;" +
                    "try{window.dispatchEvent(new CustomEvent('$name',{detail:$detail}))}catch(e){}" +
                    "})()"
                wv.evaluateJavascript(js, null)
            } catch (e: Exception) {
                Log.w(TAG, "page event failed", e)
            }
        }

        @JvmStatic
        fun notifyPageOfPush(tag: String?, url: String?) {
            try {
                val o = org.json.JSONObject()
                // Values that fail the checks are left out rather than cancelling the event, so an
                // empty detail object can still be dispatched.
                if (tag != null && SAFE_TAG.matches(tag)) o.put("tag", tag)
                if (url != null && App.isSiteUrl(url)) {
                    // Only the path is kept, so host and query are discarded; it must start with
                    // "/" and match SAFE_PATH.
                    val p = android.net.Uri.parse(url).path ?: ""
                    if (p.startsWith("/") && SAFE_PATH.matches(p)) o.put("path", p)
                }
                // Posted so liveWebView is read on the main thread; dispatchPageEvent then finds
                // itself already on it.
                mainHandler.post {
                    val wv = liveWebView?.get() ?: return@post
                    dispatchPageEvent(wv, EVENT_PUSH, o)
                }
            } catch (e: Exception) {
                Log.w(TAG, "push page event skipped", e)
            }
        }

        @JvmStatic
        fun ensureChannel(ctx: Context) {
            // Notification channels exist only from API 26.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
            val id = ctx.getString(R.string.push_channel_id)
            // An existing channel is left untouched, so a new name or description does not reach a
            // channel that was already created.
            if (mgr.getNotificationChannel(id) != null) return
            val name = ctx.getString(R.string.push_channel_name)
            val ch = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
                description = ctx.getString(R.string.push_channel_description)
            }
            mgr.createNotificationChannel(ch)
        }

        /**
         * Construit puis affiche la notification. Le tag détermine si une
         * notification précédente est remplacée.
         */
        @JvmStatic
        fun showNotification(
            ctx: Context,
            title: String,
            body: String,
            imageUrl: String?,
            tag: String?,
            url: String?
        ) {
            val nm = NotificationManagerCompat.from(ctx)
            // Returning here skips the image download when notifications are turned off.
            if (!nm.areNotificationsEnabled()) return

            ensureChannel(ctx)

            // Null on any download or decode failure, which leads to the text style below.
            val image = imageUrl?.let { fetchImage(it) }

            val launch = Intent(ctx, MainActivity::class.java).apply {
                // With these flags, a MainActivity already on top receives the intent instead of a
                // new instance being stacked.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                if (!url.isNullOrBlank()) putExtra(EXTRA_URL, url)
            }
            // Clé de requête dérivée du tag (ou de l'url) : deux pushes
            // différentes n'écrasent pas l'extra l'une de l'autre.
            val reqKey = (tag ?: url ?: "").hashCode()
            // Pushes with the same tag, or the same url when there is no tag, share one
            // PendingIntent, and FLAG_UPDATE_CURRENT replaces its url extra with the latest one.
            // All pushes with neither tag nor url share a single request code.
            val pi = PendingIntent.getActivity(
                ctx, reqKey, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // This channel id must be the one ensureChannel registers.
            val builder = NotificationCompat.Builder(ctx, ctx.getString(R.string.push_channel_id))
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.colorPrimary))
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pi)

            if (image != null) {
                builder.setLargeIcon(image)
                    .setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(image)
                            .bigLargeIcon(null as Bitmap?)
                            .setSummaryText(body)
                    )
            } else {
                // Without an image, the body can expand to several lines.
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
            }

            // ID stable basé sur le tag pour remplacer la notif précédente.
            val id = tag?.hashCode() ?: (System.currentTimeMillis() and 0x7fffffff).toInt()
            try {
                // A repeated tag gives the same tag and id, so it replaces the earlier
                // notification. Without a tag, the id comes from the clock masked to 31 bits, so
                // untagged pushes stack.
                nm.notify(tag, id, builder.build())
            } catch (e: SecurityException) {
                // POST_NOTIFICATIONS pas accordée : on log et on n'explose pas.
                Log.w(TAG, "notify refused", e)
            }
        }

        /**
         * Annule toutes les notifications affichées.
         */
        @JvmStatic
        fun clearAll(ctx: Context) {
            try {
                // Cancels every notification this app has posted.
                NotificationManagerCompat.from(ctx).cancelAll()
            } catch (e: Exception) {
                Log.w(TAG, "cancelAll failed", e)
            }
        }

        /** Télécharge l'image du bandeau de façon bornée (timeout + cap). */
        private fun fetchImage(urlStr: String): Bitmap? {
            // Plain http and other schemes are rejected before any connection is made.
            if (!urlStr.startsWith("https://")) return null  // sécurité : HTTPS only
            var conn: HttpURLConnection? = null
            return try {
                val url = URL(urlStr)
                conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = IMAGE_TIMEOUT_MS
                conn.readTimeout = IMAGE_TIMEOUT_MS
                conn.instanceFollowRedirects = true
                // Reading responseCode opens the connection and sends the request.
                if (conn.responseCode != 200) return null
                val len = conn.contentLength
                // contentLength is -1 when the size is unknown, which passes this check, so the
                // counting loop is what enforces the cap.
                if (len > IMAGE_MAX_BYTES) return null
                val bytes = conn.inputStream.use { input ->
                    val out = java.io.ByteArrayOutputStream()
                    val buf = ByteArray(16 * 1024)
                    var total = 0
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // Returning from inside use closes the stream, and the finally block still
                        // disconnects.
                        if (total > IMAGE_MAX_BYTES) return null
                        out.write(buf, 0, n)
                    }
                    out.toByteArray()
                }
                // Décodage avec sous-échantillonnage pour ne pas saturer la RAM
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // A bounds-only decode returns no bitmap and just fills outWidth and outHeight;
                // data that is not an image leaves them non-positive.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
                var sample = 1
                // The sample size doubles until both sides fit. For example, 3000x2000 tries 1 and
                // then 2 (1500 is still too wide), stops at 4, and decodes to about 750x500.
                while (bounds.outWidth / sample > IMAGE_MAX_DIM ||
                       bounds.outHeight / sample > IMAGE_MAX_DIM) {
                    sample *= 2
                }
                val opts = BitmapFactory.Options().apply { inSampleSize = sample }
                // This can still return null if the full decode fails.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            } catch (e: Exception) {
                // Timeouts and I/O errors end here, and only the message is logged.
                Log.w(TAG, "notification image skipped: ${e.message}")
                null
            } finally {
                conn?.disconnect()
            }
        }
    }
}
