package com.quanevo

/**
 * One row of the world clock list. timezoneId is a TimeZone id such as "Asia/Tokyo".
 */
data class WorldCityInfo(
    val name: String,
    val country: String,
    val timezoneId: String
)
