/*
 * Application entry point that creates the push notification channel at startup. Its static
 * helpers report the build's deployment key and version name, decide whether a URL belongs to the
 * site, and keep a stored flag recording that the notification permission prompt was already
 * shown.
 */
package com.solranix.app

import android.app.Application
import android.content.Context
import android.net.Uri

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process before any activity or service of the app starts, so the channel
        // is set up ahead of them.
        PushService.ensureChannel(this)
    }

    companion object {
        const val SITE_ORIGIN = "https://solranix.com"

        private const val PREFS = "solranix"
        private const val KEY_PERMISSION_ASKED = "notif_asked"

        /** Which deployment this build belongs to. */
        fun appKey(context: Context): String {
            val app = try {
                // Reads the app query parameter from the launchUrl resource; a malformed URL gives
                // null instead of throwing.
                Uri.parse(context.getString(R.string.launchUrl)).getQueryParameter("app")
            } catch (e: Throwable) {
                null
            }
            // Only the two known keys are accepted; anything else falls back to the package name,
            // so a package ending in peymankar yields peymankar and any other yields karfarma.
            return if (app != null && (app == "karfarma" || app == "peymankar")) app
            else if (context.packageName.endsWith("peymankar")) "peymankar"
            else "karfarma"
        }

        fun versionName(context: Context): String {
            return try {
                // A null versionName and a failed lookup both report "0".
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
            } catch (e: Throwable) {
                "0"
            }
        }

        /** True only for an https URL on solranix.com or www.solranix.com. */
        fun isSiteUrl(url: String?): Boolean {
            if (url.isNullOrEmpty()) return false
            return try {
                val u = Uri.parse(url)
                u.scheme.equals("https", ignoreCase = true) && isSiteHost(u.host)
            } catch (e: Throwable) {
                false
            }
        }

        fun isSiteHost(host: String?): Boolean {
            val h = host?.lowercase() ?: return false
            return h == "solranix.com" || h == "www.solranix.com"
        }

        /**
         * Both flag helpers share the private solranix preferences file; apply() updates memory at
         * once and writes to disk in the background.
         */
        fun notificationAsked(context: Context): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_PERMISSION_ASKED, false)

        fun markNotificationAsked(context: Context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_PERMISSION_ASKED, true).apply()
        }
    }
}
