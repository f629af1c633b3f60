/*
 * Immutable record of one tool, with an optional class reference that is null by default.
 */
package com.quanevo

data class Tool(
    val id: String,
    val name: String,
    val description: String,
    val category: String,
    val iconId: Int,
    val activityClass: Class<*>? = null
)
