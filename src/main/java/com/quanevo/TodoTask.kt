/*
 * Holds one to-do item whose id and creation time are filled in at construction.
 */
package com.quanevo

import java.util.UUID

data class TodoTask(
    val id: String = UUID.randomUUID().toString(),
    var title: String,
    var isCompleted: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
