/*
 * One saved scan: id, scanned text, millisecond time and URL flag.
 */
package com.quanevo

data class QrHistoryItem(
    val id: String,
    val content: String,
    val timestamp: Long,
    val isUrl: Boolean
)
