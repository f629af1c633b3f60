package com.quanevo

/**
 * Five values held together, like Pair and Triple, so a when can hand back five at once and the
 * caller can destructure them.
 */
data class Quintuple<A, B, C, D, E>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D,
    val fifth: E
)
