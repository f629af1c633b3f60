package com.quanevo

/**
 * Represents a log/entry of a speaker cleaning session
 */
data class SpeakerHistoryItem(
    val timestamp: Long,
    val modeName: String,
    val frequencyRange: String
)
