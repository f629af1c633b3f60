/*
 * Hands the given directory straight to the activity's directory traversal.
 */
package com.quanevo

import java.io.File

private suspend fun StorageCleanupActivity.doRealScanTraverse(dir: File) {
    traverseDirectory(dir)
}
