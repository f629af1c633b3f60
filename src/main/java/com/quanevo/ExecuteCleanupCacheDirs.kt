/*
 * Deletes both cache folders, but only the external result is returned, or null when there is
 * none.
 */
package com.quanevo

private fun StorageCleanupActivity.executeCleanupCacheDirs(): Boolean? {
    cacheDir.deleteRecursively()
    return externalCacheDir?.deleteRecursively()
}
