/*
 * Writes a whole-degree Celsius reading and a "city • description" line into the weather views.
 */
package com.quanevo

suspend fun MainActivity.updateWeatherViews(roundedTemp: Int, displayCity: String, weatherDesc: String) { tvWeatherTemp.text = "${roundedTemp}°C"; tvWeatherInfo.text = "$displayCity • $weatherDesc" }
