package com.quanevo

import android.content.Context
import org.json.JSONArray

/**
 * The app's own in-app notices (not the system's notification shade), kept in prefs as a JSON
 * array of {"title", "message", "read"}. The dashboard's bell shows the unread count, and
 * NotificationActivity lists them and marks them read.
 */
object NotificationManager {
    private const val PREFS = "notification_prefs"
    private const val KEY = "notifications"

    fun getNotifications(context: Context): JSONArray =
        JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]") ?: "[]")

    fun getUnreadCount(context: Context): Int {
        val notices = getNotifications(context)
        return (0 until notices.length()).count { !notices.getJSONObject(it).optBoolean("read") }
    }

    fun markAllRead(context: Context) {
        val notices = getNotifications(context)
        for (i in 0 until notices.length()) notices.getJSONObject(i).put("read", true)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, notices.toString()).apply()
    }
}
