/*
 * Deletes the files of one cleanup category. It first shows a status text on the main thread. It
 * returns the bytes freed and leaves only the files that could not be deleted in the list.
 */
package com.quanevo

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun StorageCleanupActivity.cleanCategoryFiles(filesList: MutableList<File>, statusText: String): Long {
    var deletedBytes = 0L
    val remaining = mutableListOf<File>()
    withContext(Dispatchers.Main) { cleanCategoryFilesStatus(statusText) }
    
    filesList.forEach { file ->
        try {
            if (file.exists()) {
                // Size is read before deleting, since the file is gone afterwards.
                val size = file.length()
                file.setWritable(true)
                var deleted = file.delete()
                // MediaStore deletion is tried only when a plain delete fails.
                if (!deleted && deleteFileFromMediaStore(this@cleanCategoryFiles, file)) deleted = true
                
                if (deleted) {
                    deletedBytes += size
                } else {
                    remaining.add(file)
                }
            }
        } catch (e: SecurityException) { remaining.add(file) }
    }
    // Files that no longer existed are dropped from the list too.
    filesList.clear()
    filesList.addAll(remaining)
    return deletedBytes
}
