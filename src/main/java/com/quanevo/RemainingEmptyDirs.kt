/*
 * Tries to delete each found empty folder and returns the ones that stayed, including any that
 * raised a security error.
 */
package com.quanevo

import java.io.File

private fun StorageCleanupActivity.remainingEmptyDirs(): List<File> {
    val remaining = mutableListOf<File>()
    foundEmptyDirs.forEach { dir ->
        try {
            if (!dir.delete()) remaining.add(dir)
        } catch (e: SecurityException) { remaining.add(dir) }
    }
    return remaining
}
