/*
 * Scans the internal cache folder, then the external one when it exists.
 */
package com.quanevo

private suspend fun StorageCleanupActivity.doRealScanCacheDirs() {
    // SCAN REAL CACHE
    scanCacheDir(cacheDir)
    externalCacheDir?.let { scanCacheDir(it) }
}
