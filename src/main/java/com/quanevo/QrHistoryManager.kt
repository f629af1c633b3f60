/*
 * Stores scan history as one JSON array string under a single key in a private SharedPreferences
 * file. Every public method is @Synchronized on this object. Add and delete read the whole list
 * through getHistory, change it and write it all back via saveHistoryList; the lock is reentrant,
 * so the nested getHistory call does not block.
 */
package com.quanevo

import android.content.Context
import android.content.SharedPreferences
import android.util.Patterns

import org.json.JSONArray
import org.json.JSONObject

object QrHistoryManager {
    private const val PREFS_NAME = "qr_scanner_prefs"
    private const val KEY_HISTORY = "qr_history_list"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    @Synchronized
    fun getHistory(context: Context): List<QrHistoryItem> {
        val prefs = getPrefs(context)
        // A missing key, as after clearHistory, reads as an empty array.
        val json = prefs.getString(KEY_HISTORY, "[]") ?: "[]"
        val list = mutableListOf<QrHistoryItem>()
        try {
            val jsonArray = JSONArray(json)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // Missing fields get defaults; a missing id becomes the current time as text, so
                // it differs on each read.
                list.add(
                    QrHistoryItem(
                        id = obj.optString("id", System.currentTimeMillis().toString()),
                        content = obj.optString("content", ""),
                        timestamp = obj.optLong("timestamp", System.currentTimeMillis()),
                        isUrl = obj.optBoolean("isUrl", false)
                    )
                )
            }
        } catch (e: Exception) {
            // Ignore and keep the items parsed so far
        }
        // Newest first regardless of stored order; addHistoryItem relies on this when it checks
        // the first item and trims the last.
        return list.sortedByDescending { it.timestamp }
    }

    @Synchronized
    fun addHistoryItem(context: Context, content: String) {
        if (content.trim().isEmpty()) return

        val currentList = getHistory(context).toMutableList()
        
        // Prevent duplicate at top
        if (currentList.isNotEmpty() && currentList.first().content == content) {
            // Only the newest entry is compared, so scanning A, B, A keeps all three.
            return
        }

        val isUrl = content.startsWith("http://", ignoreCase = true) || 
                    content.startsWith("https://", ignoreCase = true) || 
                    Patterns.WEB_URL.matcher(content).matches()

        // The id is the current milliseconds, an underscore and a random number from 100 to 999.
        val newItem = QrHistoryItem(
            id = "${System.currentTimeMillis()}_${(100..999).random()}",
            content = content,
            timestamp = System.currentTimeMillis(),
            isUrl = isUrl
        )
        currentList.add(0, newItem)

        // Keep at most 100 records
        if (currentList.size > 100) {
            // Each call adds one item, so dropping the single oldest brings 101 back to 100.
            currentList.removeAt(currentList.lastIndex)
        }

        saveHistoryList(context, currentList)
    }

    @Synchronized
    fun deleteHistoryItem(context: Context, id: String) {
        // An unknown id leaves the list unchanged, though it is still written back.
        val currentList = getHistory(context).filter { it.id != id }
        saveHistoryList(context, currentList)
    }

    @Synchronized
    fun clearHistory(context: Context) {
        getPrefs(context).edit().remove(KEY_HISTORY).apply()
    }

    private fun saveHistoryList(context: Context, list: List<QrHistoryItem>) {
        try {
            val jsonArray = JSONArray()
            for (item in list) {
                val obj = JSONObject().apply {
                    put("id", item.id)
                    put("content", item.content)
                    put("timestamp", item.timestamp)
                    put("isUrl", item.isUrl)
                }
                jsonArray.put(obj)
            }
            // The write happens only after the whole array is built, so an exception leaves the
            // stored list as it was.
            getPrefs(context).edit().putString(KEY_HISTORY, jsonArray.toString()).apply()
        } catch (e: Exception) {
            // Ignore
        }
    }
}
