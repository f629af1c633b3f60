/*
 * Holds a city name, its time zone ID and flagResId.
 */
package com.quanevo

data class WorldClockCity(
    val name: String,
    val timezoneId: String,
    val flagResId: Int
)
