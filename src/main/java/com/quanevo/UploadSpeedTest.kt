/*
 * Measures upload throughput by writing one random 16 KB buffer over and over in a chunked POST
 * for about six seconds. Once 100 ms have passed, each write's running average in Mbps goes to
 * onProgress on the main dispatcher, and the highest value is kept. Any exception is printed and
 * ends the test early. The result is the larger of that peak and the whole-run average, so it is
 * 0.0 when nothing was sent.
 */
package com.quanevo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.random.Random

internal suspend fun InternetSpeedActivity.measureUploadSpeed(onProgress: (Double) -> Unit): Double {
    var totalBytesWritten = 0L
    val startTime = System.currentTimeMillis()
    var maxMbps = 0.0

    try {
        // Upload endpoint
        val url = java.net.URL("https://speed.cloudflare.com/__up")
        val connection = url.openConnection() as java.net.HttpURLConnection
        connection.doOutput = true
        connection.requestMethod = "POST"
        connection.connectTimeout = 3000
        connection.readTimeout = 5000
        connection.setChunkedStreamingMode(65536) // 64KB chunks

        val outputStream = connection.outputStream
        try {
        val buffer = ByteArray(16384)
        // The buffer is filled once, so every write sends the same bytes.
        Random.nextBytes(buffer) // fill the payload with random bytes

        // Force stop test after 6 seconds
        val testTimeLimit = startTime + 6000
        
        // The deadline is checked only between writes, so a blocked write can run past six
        // seconds.
        while (System.currentTimeMillis() < testTimeLimit) {
            outputStream.write(buffer)
            totalBytesWritten += buffer.size
            
            val now = System.currentTimeMillis()
            val elapsedSec = (now - startTime) / 1000.0
            
            // Only report once more than 100 ms have passed
            if (elapsedSec > 0.1) {
                // For example, 46 buffers (753,664 bytes) after 0.5 s give 8 × 753664 / 500000 ≈
                // 12.06 Mbps.
                val currentMbps = (8.0 * totalBytesWritten) / (elapsedSec * 1_000_000.0)
                maxMbps = Math.max(maxMbps, currentMbps)
                withContext(Dispatchers.Main) {
                    onProgress(currentMbps)
                }
            }
        }
        outputStream.close()
        // Read response to confirm
        connection.inputStream.close()
        } finally {
            runCatching { outputStream.close() }
            connection.disconnect()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    
    val endTime = System.currentTimeMillis()
    val elapsedSec = (endTime - startTime) / 1000.0
    val endAverageMbps = if (elapsedSec > 0.1) {
        (8.0 * totalBytesWritten) / (elapsedSec * 1_000_000.0)
    } else 0.0
    
    // The whole-run average includes the time spent closing and reading the response, so the peak
    // usually wins.
    val finalMbps = Math.max(maxMbps, endAverageMbps)
    
    return finalMbps
}
