/*
 * Drives the file chooser of the WebView's chrome client inside a launched MainActivity, then
 * checks the intent it starts and the URIs it passes back to the page. A FileChooserParams built
 * from an accept list and a multiple flag plays the page's input element. An Answers recorder
 * keeps every value the callback receives, so each case can assert exactly one delivery. Each
 * open() call shows the chooser and returns the intent started for a result. That intent is then
 * handed back through the activity shadow with a result code, so open() must come before
 * receiveResult.
 */
package com.solranix.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileChooserTest {
    /** The page's `<input type=file>` as the WebView hands it over. */
    private fun params(accept: Array<String>, multiple: Boolean) = object : FileChooserParams() {
        // The multiple flag selects MODE_OPEN_MULTIPLE, which the image case expects to see as
        // EXTRA_ALLOW_MULTIPLE on the picker intent.
        override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = accept
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept.firstOrNull() ?: "*/*")
    }

    /**
     * Keeps every delivery, null for a cancel included, so single() or an exact list proves the
     * callback fired once.
     */
    private class Answers : ValueCallback<Array<Uri>> {
        val got = mutableListOf<Array<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) { got += value }
    }

    /** Chooser with the accept types, multiple flag and camera; picked URIs reach the page once. */
    @Test
    fun chooserOffersCameraAndAnswersPickedFiles() {
        val activity = launch().get()
        val web = webViewOf(activity)
        // Makes ACTION_IMAGE_CAPTURE resolve, so the image case can expect a capture intent among
        // the chooser's initial intents.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        val chrome = shadowOf(web).webChromeClient
        fun open(answers: Answers, accept: Array<String>, multiple: Boolean): Intent {
            // True means the client took over the callback; the intent started for a result is the
            // chooser that later results are delivered against.
            assertTrue(chrome.onShowFileChooser(web, answers, params(accept, multiple)))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }

        // Images, several at once: a camera capture beside the picker; the camera file is the answer.
        val camera = Answers()
        var chooser = open(camera, arrayOf("image/*"), multiple = true)
        // The chooser wraps the picker in EXTRA_INTENT, and the picker's type mirrors the first
        // accept type.
        val picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/*", picker.type)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // single() requires exactly one initial intent, the camera capture.
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        // The capture writes to a content URI under the app's FileProvider authority, and its last
        // path segment names a file under cacheDir/camera.
        val photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.solranix.app.fileprovider", photo.authority)
        // Three bytes are written where the photo would be saved, so the file is not empty when
        // the result arrives with no data intent; the answer is expected to be this URI.
        File(activity.cacheDir, "camera/${photo.lastPathSegment}").writeBytes(byteArrayOf(1, 2, 3)) // the camera app
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), camera.got.single())

        // Documents only: no camera; several picked, then a single pick, then a cancel.
        val multi = Answers()
        chooser = open(multi, arrayOf("application/pdf"), multiple = true)
        // With a non-image accept type no capture is offered, so the extra is absent rather than
        // empty.
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java))
        val a = Uri.parse("content://docs/a")
        val b = Uri.parse("content://docs/b")
        // A multiple pick comes back as ClipData with two items and no data URI, and the answer
        // must keep the order a, b.
        val clip = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertArrayEquals(arrayOf(a, b), multi.got.single())

        val single = Answers()
        // An extension such as .pdf is accepted as well as a MIME type; a single pick arrives as
        // the result's data URI.
        chooser = open(single, arrayOf(".pdf"), multiple = false)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(a))
        assertArrayEquals(arrayOf(a), single.got.single())

        val cancelled = Answers()
        chooser = open(cancelled, arrayOf(".pdf"), multiple = false)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        // A second result for the same chooser after a cancel must not reach the callback, so got
        // holds exactly one null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(a))
        assertEquals(listOf<Array<Uri>?>(null), cancelled.got)
    }
}
