/*
 * Answers a WebView file-input request by launching a system chooser over a document picker,
 * adding a camera capture beside it when the page accepts images. open() stores the page's
 * callback in pending and launches the chooser. The activity-result launcher later turns the
 * result into URIs through collect() and answers that callback once. cameraFile and cameraUri hold
 * the capture target between open() and the result. launched lets the host tell that a return from
 * the picker is under way.
 */
package com.solranix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import java.io.File

/**
 * Fills the site's `<input type="file">`: it honours the accept list and the
 * multiple flag the page asks for, and it takes photos from the camera.
 */
class FileChooser(private val activity: ComponentActivity, private val authority: String) {
    /**
     * At most one request is outstanding; it is cleared before being answered so no callback is
     * answered twice.
     */
    private var pending: ValueCallback<Array<Uri>>? = null
    private var cameraFile: File? = null
    private var cameraUri: Uri? = null

    // True from the moment open() launches a picker until consumeReturn() reads it.
    private var launched = false

    /** Reports whether a picker was launched since the last call, consuming the flag. */
    fun consumeReturn(): Boolean {
        val was = launched
        launched = false
        return was
    }

    /**
     * Registered during construction, which AndroidX requires to happen before the activity is
     * started.
     */
    private val launcher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = pending ?: return@registerForActivityResult
        pending = null
        // Computed before the camera fields are reset, because collect() reads them as its last
        // fallback.
        val uris = collect(result.resultCode, result.data)
        callback.onReceiveValue(uris)
        cameraFile = null
        cameraUri = null
    }

    /**
     * Opens the picker for this request. Returns false when the picker could
     * not be launched; the callback has then already been answered with null.
     */
    fun open(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        // A superseded request must not be left answering nothing forever.
        pending?.onReceiveValue(null)
        pending = callback

        // createIntent() builds the picker from the page's accept types, and CATEGORY_OPENABLE
        // limits it to content that can be opened as a stream.
        val fileIntent = params.createIntent().apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }

        // Building the camera intent also sets cameraFile and cameraUri as a side effect.
        val camera = if (acceptsImages(params.acceptTypes)) cameraIntent() else null

        // A missing or blank page title falls back to a fixed title.
        val title = params.title?.toString()?.takeIf { it.isNotBlank() } ?: "انتخاب فایل"
        val chooser = Intent.createChooser(fileIntent, title)
        if (camera != null) {
            // The camera intent appears as an extra choice beside the document pickers.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
        }

        return try {
            // Set before launching so the return is recognised; on failure the catch undoes it,
            // answers the callback with null and clears the camera target.
            launched = true
            launcher.launch(chooser)
            true
        } catch (e: Throwable) {
            launched = false
            pending = null
            callback.onReceiveValue(null)
            cameraFile = null
            cameraUri = null
            false
        }
    }

    /** An empty accept list counts as accepting images. */
    private fun acceptsImages(types: Array<String>?): Boolean {
        if (types.isNullOrEmpty()) return true
        return types.any {
            val t = it.trim().lowercase()
            t.isEmpty() || t == "*/*" || t.startsWith("image/") ||
                t == ".jpg" || t == ".jpeg" || t == ".png"
        }
    }

    /** Builds a camera capture intent that writes to a cache file shared through the FileProvider. */
    private fun cameraIntent(): Intent? {
        val probe = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Without an app that can take the capture, no camera option is offered.
        if (probe.resolveActivity(activity.packageManager) == null) return null

        return try {
            val dir = File(activity.cacheDir, "camera").apply { mkdirs() }
            // Each camera offer first removes files older than an hour, so abandoned captures do
            // not pile up in the cache.
            pruneOld(dir)
            val file = File(dir, "cam_${System.currentTimeMillis()}.jpg")
            // getUriForFile throws if the authority does not cover this path. The catch then drops
            // the camera option instead of failing open().
            val uri = FileProvider.getUriForFile(activity, authority, file)
            cameraFile = file
            cameraUri = uri
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        } catch (e: Throwable) {
            cameraFile = null
            cameraUri = null
            null
        }
    }

    private fun pruneOld(dir: File) {
        // The cutoff is one hour before now: 60 * 60 * 1000 = 3,600,000 ms, computed as a Long.
        val cutoff = System.currentTimeMillis() - 60 * 60 * 1000L
        dir.listFiles()?.forEach {
            if (it.isFile && it.lastModified() < cutoff) it.delete()
        }
    }

    private fun collect(resultCode: Int, data: Intent?): Array<Uri>? {
        // A cancelled or failed pick answers null, which WebView takes as no file chosen.
        if (resultCode != Activity.RESULT_OK) return null

        val clip = data?.clipData
        // Multi-select results arrive in clipData. Items without a URI are skipped, and a clip
        // with no usable items falls through to data.
        if (clip != null && clip.itemCount > 0) {
            val list = ArrayList<Uri>(clip.itemCount)
            for (i in 0 until clip.itemCount) {
                clip.getItemAt(i).uri?.let { list.add(it) }
            }
            if (list.isNotEmpty()) return list.toTypedArray()
        }

        // A single pick arrives as data.
        data?.data?.let { return arrayOf(it) }

        val file = cameraFile
        val uri = cameraUri
        // A camera capture returns no URI of its own, so the prepared file counts only if the
        // camera wrote bytes to it. A missing or empty file yields null.
        if (file != null && uri != null && file.exists() && file.length() > 0) {
            return arrayOf(uri)
        }
        return null
    }
}
