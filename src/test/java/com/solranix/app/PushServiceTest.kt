/*
 * Tests PushService: token arrival, notifications built from message fields, pushes forwarded to a
 * site page in front, and https images fetched for the big picture. Messages are Bundles of string
 * fields, the shape the SDK hands to onMessageReceived. The service is built through Robolectric,
 * with an activity only where a test launches one. Notifications are looked up by tag with the
 * tag's hashCode as id, and replacement checks depend on that pairing. The image test starts a
 * local HTTPS server with a keystore made for the run and swaps the default socket factory,
 * restoring it in finally.
 */
package com.solranix.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    /** A message as the Firebase SDK hands it over: gcm.n.* fields form its notification part. */
    private fun message(vararg fields: Pair<String, String>) =
        RemoteMessage(Bundle().apply { fields.forEach { (k, v) -> putString(k, v) } })

    /**
     * create() runs the service's onCreate, and tests then call its callbacks directly.
     */
    private fun service() = Robolectric.buildService(PushService::class.java).create().get()

    /** A new token is cached and handed to the page; one that could break the script is not. */
    @Test
    fun newTokenIsCachedAndHandedToPage() {
        val web = webViewOf(launch().get())
        val service = service()
        // A token made of letters, digits, colon, dash and underscore is cached and passed, in
        // single quotes, to the page's handler once idle(0) runs the posted script.
        service.onNewToken("abc:DEF-1_2")
        idle(0)
        assertEquals("abc:DEF-1_2", PushService.cachedToken(service))
        assertEquals("window.__ekOnPushToken && window.__ekOnPushToken('abc:DEF-1_2')", shadowOf(web).lastEvaluatedJavascript)

        // A token containing a quote is still cached, but no script is run for it, so the last
        // script is still the previous token's.
        service.onNewToken("x');alert(1);('")
        idle(0)
        assertEquals("x');alert(1);('", PushService.cachedToken(service))
        assertEquals("window.__ekOnPushToken && window.__ekOnPushToken('abc:DEF-1_2')", shadowOf(web).lastEvaluatedJavascript)
    }

    /** Fields become a notification: title fallbacks, body, tag replacement, tap url. */
    @Test
    fun messageBecomesNotificationReplacedByTag() {
        val service = service()
        val posted = shadowOf(service.getSystemService(NotificationManager::class.java))
        fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

        // The blank notification title gives way to the data title, while the notification body
        // wins over the data body.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to " ", "gcm.n.body" to "متن",
            "title" to "عنوان", "body" to "نه", "tag" to "t1", "url" to "https://solranix.com/projects/4"))
        // The tag is also the notification tag, and its hashCode the id, so a repeated tag
        // replaces the notification.
        var shown = posted.getNotification("t1", "t1".hashCode())
        assertEquals("عنوان", shown.text(Notification.EXTRA_TITLE))
        assertEquals("متن", shown.text(Notification.EXTRA_TEXT))
        // The tap intent opens MainActivity with the url in PushService.EXTRA_URL, the same extra
        // launch() sets.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://solranix.com/projects/4", tap.getStringExtra(PushService.EXTRA_URL))

        // The same tag replaces it; no title anywhere gives the app's name. An http image is not fetched.
        service.onMessageReceived(message("tag" to "t1", "body" to "دوم", "image" to "http://solranix.com/a.png"))
        // The second t1 message leaves one notification, titled with the app name for lack of any
        // title; the http image adds no picture.
        assertEquals(1, posted.size())
        shown = posted.getNotification("t1", "t1".hashCode())
        assertEquals("SolraNix", shown.text(Notification.EXTRA_TITLE))
        assertEquals("دوم", shown.text(Notification.EXTRA_TEXT))
        assertFalse(shown.extras.containsKey(Notification.EXTRA_PICTURE))

        // A message without a tag adds a second notification instead of replacing.
        service.onMessageReceived(message("title" to "سوم"))
        assertEquals(2, posted.size())
    }

    /** While the app is in front, a push also reaches the site page as ek:push. */
    @Test
    fun pushInFrontSendsPushEventToSitePage() {
        val controller = launch()
        val web = webViewOf(controller.get())
        val service = service()
        service.onMessageReceived(message("title" to "پیام", "tag" to "p42", "url" to "https://solranix.com/projects/42?x=1"))
        idle(0)
        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js, js.contains("if(o!=='https://solranix.com'&&o!=='https://www.solranix.com')return;"))
        // With the activity in front the push is also dispatched: detail holds the tag and only
        // the URL's path, the query dropped and slashes escaped the JSON way.
        assertTrue(js, js.contains("new CustomEvent('ek:push',{detail:{\"tag\":\"p42\",\"path\":\"\\/projects\\/42\"}})"))

        controller.pause()
        service.onMessageReceived(message("title" to "پیام", "tag" to "p43"))
        idle(0)
        // After pause the activity is not in front, so no script runs and the last one is
        // unchanged.
        assertEquals(js, shadowOf(web).lastEvaluatedJavascript)
    }

    /** An https image becomes the big picture; one over 2 MB is skipped. */
    @Test
    fun httpsImageBecomesBoundedBigPicture() {
        // The image host: an https server on this machine, with a certificate made for the test.
        val store = File.createTempFile("host", ".p12").apply { delete() }
        // keytool from the running JDK makes a one-day RSA key pair for localhost with a matching
        // SAN, so hostname checks pass.
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
            "-alias", "host", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "1",
            "-keystore", store.path, "-storepass", "secret").start().waitFor()
        // One keystore supplies both the server key and the trust store, so the client trusts
        // exactly this certificate.
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS")
        tls.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
        fun png(image: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        // A blank 3000 by 2000 image is large in pixels but small in bytes once compressed.
        val photo = png(BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB))
        val noise = java.util.Random(1)
        // Random pixels from a fixed seed barely compress, so this PNG exceeds 2 MB, which the
        // next assertion confirms before the test depends on it.
        val big = png(BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB).apply {
            for (x in 0 until 1000) for (y in 0 until 1000) setRGB(x, y, noise.nextInt())
        })
        assertTrue(big.size > 2 * 1024 * 1024)
        // Port 0 takes a free port, read back from server.address.
        val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/big.png") big else photo
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()
        // HttpsURLConnection's default factory is swapped for one that trusts the test
        // certificate; the previous one is restored in finally for other tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        try {
            val service = service()
            val posted = shadowOf(service.getSystemService(NotificationManager::class.java))
            val base = "https://localhost:${server.address.port}"
            // The checks follow with no idle, so each fetch and post must finish within
            // onMessageReceived.
            service.onMessageReceived(message("tag" to "a", "image" to "$base/photo.png"))
            service.onMessageReceived(message("tag" to "b", "image" to "$base/big.png"))
            assertTrue(posted.getNotification("a", "a".hashCode()).extras.containsKey(Notification.EXTRA_PICTURE))
            assertFalse(posted.getNotification("b", "b".hashCode()).extras.containsKey(Notification.EXTRA_PICTURE))
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted)
            server.stop(0)
            store.delete()
        }
    }
}
