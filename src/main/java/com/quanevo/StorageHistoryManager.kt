package com.quanevo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Manager class to persist and retrieve storage cleanup logs using SharedPreferences & Gson
 */
object StorageHistoryManager {
    private const val PREF_NAME = "storage_cleanup_prefs"
    private const val KEY_HISTORY = "history_list"

    /**
     * Locks on the object, so read-modify-write in add and delete cannot interleave between
     * threads.
     */
    @Synchronized
    fun getHistory(context: Context): List<StorageHistoryItem> {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A missing key gives an empty list. Unparseable JSON also gives an empty list, and the
        // next save overwrites it.
        val json = prefs.getString(KEY_HISTORY, null) ?: return emptyList()
        return try {
            // TypeToken keeps the generic element type, so Gson builds StorageHistoryItem objects
            // and not maps.
            val type = object : TypeToken<List<StorageHistoryItem>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    @Synchronized
    fun addHistoryItem(context: Context, item: StorageHistoryItem) {
        val currentList = getHistory(context).toMutableList()
        // Newest entry goes first.
        currentList.add(0, item) // Insert at top
        saveHistoryList(context, currentList)
    }

    @Synchronized
    fun deleteHistoryItem(context: Context, timestamp: Long) {
        val currentList = getHistory(context).toMutableList()
        // Removes every entry sharing the timestamp, so duplicates are deleted together.
        currentList.removeAll { it.timestamp == timestamp }
        saveHistoryList(context, currentList)
    }

    @Synchronized
    fun clearAllHistory(context: Context) {
        saveHistoryList(context, emptyList())
    }

    private fun saveHistoryList(context: Context, list: List<StorageHistoryItem>) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val json = Gson().toJson(list)
        // apply writes to disk asynchronously, but later getHistory calls see the new value at
        // once.
        prefs.edit().putString(KEY_HISTORY, json).apply()
    }
}
