package com.solranix.app

import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    private fun message(vararg fields: Pair<String, String>) =
        RemoteMessage(Bundle().apply { fields.forEach { (k, v) -> putString(k, v) } })

    /** Job 11: while the app is in front, a push also reaches the site page as ek:push. */
    @Test
    fun pushInFrontSendsPushEventToSitePage() {
        val web = webViewOf(launch().get())
        val service = Robolectric.buildService(PushService::class.java).create().get()
        service.onMessageReceived(message("title" to "پیام", "tag" to "p42", "url" to "https://solranix.com/projects/42?x=1"))
        shadowOf(Looper.getMainLooper()).idle()

        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js, js.contains("if(o!=='https://solranix.com'&&o!=='https://www.solranix.com')return;"))
        assertTrue(js, js.contains("new CustomEvent('ek:push',{detail:{\"tag\":\"p42\",\"path\":\"\\/projects\\/42\"}})"))
    }
}
