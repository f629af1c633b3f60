/*
 * Holds one note's id, title, text content, timestamp and colour hex string.
 */
package com.quanevo

data class Note(
    val id: String,
    val title: String,
    val content: String,
    val timestamp: Long,
    val colorHex: String
)
