package com.quanevo

/**
 * One finished storage cleanup: when it ran, the bytes it freed, the byte figures of the cleaned
 * categories as the cleanup screen reports them, and its empty-folder count.
 */
data class StorageHistoryItem(
    val timestamp: Long,
    val totalFreedBytes: Long,
    val cacheBytes: Long,
    val tempBytes: Long,
    val logsBytes: Long,
    val largeBytes: Long,
    val emptyFoldersCount: Int
)
