/*
 * Returns a per-install token kept in private shared preferences, built once from the local time,
 * the device brand and model, and a random UUID, then reused.
 */
package com.calrenor.webview

import android.content.Context
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object AuthTokenHelper {
    private const val PREFS_NAME = "gold_apk"
    private const val KEY_AUTH_TOKEN = "AUTH_TOKEN"
    private const val TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"

    fun getAuthToken(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var token = prefs.getString(KEY_AUTH_TOKEN, null)

        // Only an absent key triggers generation; apply() saves in the background, so the new
        // token is returned without waiting.
        if (token == null) {
            token = generateToken()
            prefs.edit().putString(KEY_AUTH_TOKEN, token).apply()
        }

        return token
    }

    private fun generateToken(): String {
        val formatter = SimpleDateFormat(TIME_FORMAT, Locale.US)
        val timestamp = formatter.format(Date())
        // Spaces become underscores, e.g. "x y" gives "x_y", so each part stays a single
        // underscore-joined field.
        val manufacturer = (Build.BRAND ?: "").replace(" ", "_")
        val model = (Build.MODEL ?: "").replace(" ", "_")

        return "${timestamp}_${manufacturer}_${model}_${UUID.randomUUID()}"
    }
}
