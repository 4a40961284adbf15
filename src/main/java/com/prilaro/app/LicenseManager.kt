/*
 * Keeps the activation of a licence card in SharedPreferences: the code, its type and the time of
 * activation. activate checks the card offline through CardValidator, so it may run on the main
 * thread. checkBlocked is the only call to the licence server and blocks, so callers run it on the
 * IO dispatcher. The server's address is the setting (system property) prilaro.license.url.
 */
package com.prilaro.app

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object LicenseManager {

    private const val TAG = "LicenseManager"
    private const val PREFS = "license"

    private fun serverUrl(): String = System.getProperty("prilaro.license.url", "http://localhost:8080/license")

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The card type (> 0) when the card is accepted and stored, 0 or less when it is refused. */
    fun activate(context: Context, code: String): Int {
        val type = CardValidator.validate(code)
        if (type > 0) {
            prefs(context).edit()
                .putString("code", code)
                .putInt("type", type)
                .putLong("activated_at", System.currentTimeMillis())
                .apply()
        }
        return type
    }

    fun isActivated(context: Context): Boolean = prefs(context).getInt("type", 0) > 0

    /** True once the stored type's duration has passed since activation; a permanent card never expires. */
    fun isExpired(context: Context): Boolean {
        val p = prefs(context)
        val duration = CardValidator.durationMillis(p.getInt("type", 0)) ?: return false
        return System.currentTimeMillis() - p.getLong("activated_at", 0L) > duration
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /** True only when the licence server says the stored card is blocked; a network failure is no block. */
    fun checkBlocked(context: Context): Boolean {
        val code = prefs(context).getString("code", null) ?: return false
        return try {
            val conn = URL("${serverUrl()}/blocked?code=${URLEncoder.encode(code, "UTF-8")}")
                .openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            try {
                conn.responseCode == HttpURLConnection.HTTP_OK &&
                    conn.inputStream.bufferedReader().readText().trim() == "blocked"
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            Log.w(TAG, "licence server not reached", e)
            false
        }
    }
}
