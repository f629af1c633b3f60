/*
 * Holds one rate's code, name, direction of change and percentage.
 */
package com.quanevo

data class PopularRateData(
    val code: String,
    val name: String,
    val isUp: Boolean,
    val percentage: Double
)
