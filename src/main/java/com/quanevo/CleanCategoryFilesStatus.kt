/*
 * Writes the given status text into the junk status label.
 */
package com.quanevo

internal fun StorageCleanupActivity.cleanCategoryFilesStatus(statusText: String) {
    tvJunkStatus.text = statusText
}
