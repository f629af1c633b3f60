package com.quanevo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Result in megabits per second: the larger of the peak running average and the final average.
 * onProgress is always called on the main thread.
 */
internal suspend fun InternetSpeedActivity.measureDownloadSpeed(onProgress: (Double) -> Unit): Double {
    var totalBytesRead = 0L
    val startTime = System.currentTimeMillis()
    var maxMbps = 0.0

    try {
        // Stream from the download endpoint directly - no local cache
        val url = java.net.URL("https://speed.cloudflare.com/__down?bytes=15000000")
        val connection = url.openConnection()
        connection.connectTimeout = 3000
        connection.readTimeout = 5000
        connection.useCaches = false
        
        val stream = connection.getInputStream()
        val buffer = ByteArray(8192)
        var bytesRead: Int
        
        // Force stop test after 7 seconds
        val testTimeLimit = startTime + 7000
        try {
        
        while (stream.read(buffer).also { bytesRead = it } != -1) {
            totalBytesRead += bytesRead
            val now = System.currentTimeMillis()
            val elapsedSec = (now - startTime) / 1000.0
            
            // Only report once more than 100 ms have passed
            if (elapsedSec > 0.1) {
                // Example: 6,000,000 bytes after 2 s gives 8 × 6,000,000 / 2,000,000 = 24 Mbps.
                val currentMbps = (8.0 * totalBytesRead) / (elapsedSec * 1_000_000.0)
                // Track the peak speed, not the average
                maxMbps = Math.max(maxMbps, currentMbps)
                
                withContext(Dispatchers.Main) {
                    onProgress(currentMbps)
                }
            }
            // Checked only after a read returns, so a stalled read can overrun the limit by up to
            // the 5 s read timeout.
            if (System.currentTimeMillis() >= testTimeLimit) {
                break
            }
        }
        } finally {
            stream.close()
        }
    } catch (e: Exception) {
        // Errors fall through, so bytes read before the failure still count toward the result.
        e.printStackTrace()
    }
    
    // Calculate the end-of-test average as a fallback
    val endTime = System.currentTimeMillis()
    val elapsedSec = (endTime - startTime) / 1000.0
    val endAverageMbps = if (elapsedSec > 0.1) {
        (8.0 * totalBytesRead) / (elapsedSec * 1_000_000.0)
    } else 0.0
    
    // Use the highest speed achieved (max peak or end-average)
    val finalMbps = Math.max(maxMbps, endAverageMbps)
    
    return finalMbps
}
