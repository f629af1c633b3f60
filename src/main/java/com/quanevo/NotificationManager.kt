package com.quanevo

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's own in-app notices (not the system's notification shade), shipped in
 * assets/notifications.json as {"id", "title", "message"}; prefs keep the ids of the read ones, and
 * getNotifications gives each notice its "read" flag. The dashboard's bell shows the unread count,
 * and NotificationActivity lists them and marks them read.
 */
object NotificationManager {
    private const val PREFS = "notification_prefs"
    private const val KEY_READ = "read_ids"
    private const val NOTICES_FILE = "notifications.json"

    fun getNotifications(context: Context): JSONArray {
        val read = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY_READ, null).orEmpty()
        val notices = JSONObject(context.assets.open(NOTICES_FILE).bufferedReader().use { it.readText() })
            .getJSONArray("notices")
        for (i in 0 until notices.length()) notices.getJSONObject(i).let { it.put("read", it.getString("id") in read) }
        return notices
    }

    fun getUnreadCount(context: Context): Int {
        val notices = getNotifications(context)
        return (0 until notices.length()).count { !notices.getJSONObject(it).optBoolean("read") }
    }

    fun markAllRead(context: Context) {
        val notices = getNotifications(context)
        val ids = (0 until notices.length()).map { notices.getJSONObject(it).getString("id") }.toSet()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(KEY_READ, ids).apply()
    }
}
