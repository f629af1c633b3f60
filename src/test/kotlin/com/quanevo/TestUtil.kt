package com.quanevo

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Lets work on other threads (coroutines on Dispatchers.IO, executors) reach the screen: runs the
 * main looper until the condition holds, or fails after the timeout.
 */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * FileProvider keeps the paths it read in a static cache that outlives a test, while each test
 * gets a data folder of its own: clear it before a test shares a file.
 */
fun clearFileProviderCache() {
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
    cache.isAccessible = true
    (cache.get(null) as MutableMap<*, *>).clear()
}
