package com.quanevo

/**
 * One row of the all-rates list: rateValue is how many units of this currency one unit of the
 * base currency buys.
 */
data class RateRowItem(
    val flag: String,
    val code: String,
    val name: String,
    val rateValue: Double
)
