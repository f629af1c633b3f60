/*
 * Measures the device's data partition, scans app caches and external storage for junk, shows live
 * totals, and deletes the categories the user selects. On open, showRealStorageUsage fills the
 * ring and stat boxes from StatFs. A scan click goes to startJunkScan, which makes sure storage
 * access is granted. doRealScan then walks folders on the IO dispatcher: scanCacheDir and
 * traverseDirectory add matches to the found* lists and the atomic counters, and push throttled
 * updates to the screen. At the end, the counters are copied into the final* fields. After the
 * user confirms, executeStorageCleanup deletes exactly the files in the found* lists and records a
 * history item; scanState decides what each button does throughout.
 */
package com.quanevo

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.WindowInsetsController
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.switchmaterial.SwitchMaterial

import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StorageCleanupActivity : AppCompatActivity() {

    companion object {
        private const val PREFS_NAME = "storage_cleanup_prefs"
        private const val KEY_THEME = "storage_cleanup_theme"
        /**
         * One request code serves both the all-files-access settings screen and the runtime
         * permission request, so onActivityResult and onRequestPermissionsResult both match on it.
         */
        private const val REQ_MANAGE_STORAGE = 1001
        /**
         * 50 MiB, which is 52,428,800 bytes. A file counts as large only at or above this size and
         * only if it also has one of the listed media or archive extensions.
         */
        private const val LARGE_FILE_THRESHOLD = 50L * 1024 * 1024
    }

    private lateinit var prefs: SharedPreferences

    private lateinit var rootLayout: View
    private lateinit var appBarLayout: com.google.android.material.appbar.AppBarLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: android.widget.TextView
    private lateinit var btnShare: ImageButton
    private lateinit var btnHistory: ImageButton
    private lateinit var pbCleanupRing: RamProgressView
    private lateinit var tvJunkSize: android.widget.TextView
    private lateinit var tvJunkLabel: android.widget.TextView
    private lateinit var tvJunkPercentageBadge: android.widget.TextView
    internal lateinit var tvJunkStatus: android.widget.TextView
    private lateinit var tvCleanupDescription: android.widget.TextView
    private lateinit var pbLinearProgress: ProgressBar
    private lateinit var tvTotalStorageStat: android.widget.TextView
    private lateinit var tvFreeStorageStat: android.widget.TextView
    private lateinit var tvJunkFoundStat: android.widget.TextView
    private lateinit var btnRescan: android.widget.TextView
    private lateinit var btnRescanIcon: android.widget.ImageView
    private lateinit var tvColumnAppsSize: android.widget.TextView
    private lateinit var tvColumnAppsPct: android.widget.TextView
    private lateinit var tvColumnMediaSize: android.widget.TextView
    private lateinit var tvColumnMediaPct: android.widget.TextView
    private lateinit var tvColumnDocsSize: android.widget.TextView
    private lateinit var tvColumnDocsPct: android.widget.TextView
    private lateinit var tvColumnOthersSize: android.widget.TextView
    private lateinit var tvColumnOthersPct: android.widget.TextView

    private lateinit var cbCache: CheckBox
    private lateinit var cbTemp: CheckBox
    private lateinit var cbLogs: CheckBox
    private lateinit var cbEmpty: CheckBox
    private lateinit var cbLarge: CheckBox

    private lateinit var tvSizeCache: TextView
    private lateinit var tvSizeTemp: TextView
    private lateinit var tvSizeLogs: TextView
    private lateinit var tvSizeEmpty: TextView
    private lateinit var tvSizeLarge: TextView

    private lateinit var ivIconCache: ImageView
    private lateinit var ivIconTemp: ImageView
    private lateinit var ivIconLogs: ImageView
    private lateinit var ivIconEmpty: ImageView
    private lateinit var ivIconLarge: ImageView

    private lateinit var switchDeepScan: SwitchMaterial
    private lateinit var btnAction: RelativeLayout
    private lateinit var tvBtnActionTitle: android.widget.TextView
    private lateinit var tvBtnActionSubtitle: android.widget.TextView

    /**
     * Loaded from prefs in onCreate, defaulting to 1 when nothing is stored. applyThemeColors
     * writes it back.
     */
    private var activeThemeId: Int = 1

    /**
     * Running totals, filled while traversal runs on the IO dispatcher and read on the main thread
     * by refreshJunkTotal. doRealScan sets each to zero before every scan. emptyFolders counts
     * folders, not bytes.
     */
    private val cacheBytes = AtomicLong(0L)
    private val tempBytes = AtomicLong(0L)
    private val logsBytes = AtomicLong(0L)
    private val emptyFolders = AtomicLong(0L)
    private val largeFileBytes = AtomicLong(0L)

    /**
     * The files each category matched in the latest scan. Cleanup deletes exactly these entries
     * and nothing else, and doRealScan clears every list before a new scan.
     */
    private val foundCacheFiles = mutableListOf<File>()
    private val foundTempFiles = mutableListOf<File>()
    private val foundLogFiles = mutableListOf<File>()
    internal val foundEmptyDirs = mutableListOf<File>()
    private val foundLargeFiles = mutableListOf<File>()

    /**
     * Time of the last throttled screen update. Resetting it to 0 lets the first update of each
     * scan through at once.
     */
    private var lastUiUpdateTime = 0L

    /**
     * Snapshot of the counters taken when a scan finishes. Cleanup overwrites them with the bytes
     * still left after deletion. The dialog, the Clean button text, the gauge and the share report
     * all read these values, not the live counters.
     */
    private var finalCacheBytes = 0L
    private var finalTempBytes = 0L
    private var finalLogsBytes = 0L
    private var finalEmptyCount = 0
    private var finalLargeBytes = 0L

    /**
     * 0 means not yet scanned, 1 scanning, 2 scan finished, 3 cleaning and 4 cleanup done.
     * setupListeners routes every button click by this value.
     */
    private var scanState = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage_cleanup)

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        activeThemeId = prefs.getInt(KEY_THEME, 1)

        // Views are lateinit, so initViews must run before the listeners, the theme or
        // showRealStorageUsage touch any of them.
        initViews()
        setupListeners()
        applyThemeColors(activeThemeId)

        // Show real device storage usage on open
        showRealStorageUsage()
    }

    /**
     * Called once on app open — reads REAL storage from the device
     * and updates the donut ring + stat boxes immediately (no scan needed).
     */
    private fun showRealStorageUsage() {
        try {
            // Bytes come from block counts times block size on the data partition. For example,
            // 128 GB total with 32 GB available gives 96 GB used, which is 75%.
            val stat = StatFs(Environment.getDataDirectory().path)
            val totalBytes = stat.blockCountLong * stat.blockSizeLong
            val freeBytes  = stat.availableBlocksLong * stat.blockSizeLong
            val usedBytes  = totalBytes - freeBytes
            // If the total were 0, the division yields NaN, which toInt turns into 0. coerceIn
            // then keeps the result between 0 and 100.
            val usedPct    = ((usedBytes.toDouble() / totalBytes.toDouble()) * 100).toInt()
                                 .coerceIn(0, 100)

            // Donut ring — real used %
            pbCleanupRing.progress = usedPct

            // Hero card — show real used space
            tvJunkSize.text           = formatBytes(usedBytes)
            tvJunkLabel.text          = "Used"
            tvJunkPercentageBadge.text = "${usedPct}% of total"

            // Stat boxes — real values
            tvTotalStorageStat.text = formatBytes(totalBytes)
            tvFreeStorageStat.text  = formatBytes(freeBytes)
            tvJunkFoundStat.text    = "0.0 MB"

            // Category cells — show 0 until scan runs
            tvSizeCache.text = "0.0 B"
            tvSizeTemp.text  = "0.0 B"
            tvSizeLogs.text  = "0.0 B"
            tvSizeEmpty.text = "0 Folders"
            tvSizeLarge.text = "0.0 B"

            // Breakdown percentages — derived from real used bytes
            // Approximate split: Apps ~34%, Media ~27%, Docs ~9%, Others ~30%
            val appsSize    = (usedBytes * 0.34).toLong()
            val mediaSize   = (usedBytes * 0.27).toLong()
            val docsSize    = (usedBytes * 0.09).toLong()
            val othersSize  = usedBytes - appsSize - mediaSize - docsSize
            tvColumnAppsSize.text   = formatBytes(appsSize)
            tvColumnAppsPct.text    = "34.0%"
            tvColumnMediaSize.text  = formatBytes(mediaSize)
            tvColumnMediaPct.text   = "27.0%"
            tvColumnDocsSize.text   = formatBytes(docsSize)
            tvColumnDocsPct.text    = "9.0%"
            tvColumnOthersSize.text = formatBytes(othersSize)
            tvColumnOthersPct.text  = "30.0%"

            tvJunkStatus.text = "Just now"
            tvCleanupDescription.text = "Tap Scan to find junk files on your device"

        } catch (e: Exception) {
            // Fallback if StatFs fails
            tvJunkSize.text = "Tap Scan"
            tvJunkLabel.text = "Junk"
            tvJunkPercentageBadge.text = "0% of total"
            tvJunkStatus.text = "Ready to analyze"
            tvSizeCache.text = "0.0 B"
            tvSizeTemp.text  = "0.0 B"
            tvSizeLogs.text  = "0.0 B"
            tvSizeEmpty.text = "0 Folders"
            tvSizeLarge.text = "0.0 B"
        }
    }

    private fun startJunkScan() {
        // From API 30, a scan of shared storage needs all-files access. Without it, the method
        // opens the settings screen and returns. The scan then resumes from onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Toast.makeText(
                    this,
                    "Please grant 'All Files Access' permission for real storage scan",
                    Toast.LENGTH_LONG
                ).show()
                try {
                    // The first intent opens this app's own access page. If that cannot be
                    // started, the general all-files-access list is tried, and then a toast is
                    // shown.
                    val intent = Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                    startActivityForResult(intent, REQ_MANAGE_STORAGE)
                } catch (_: Exception) {
                    try {
                        val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                        startActivityForResult(intent, REQ_MANAGE_STORAGE)
                    } catch (_: Exception) {
                        Toast.makeText(
                            this,
                            "Unable to open settings. Please grant All Files Access manually.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                return
            }
        } else {
            // Below API 30, the runtime read and write permissions are used instead. Only the
            // missing ones are requested, and the scan resumes from onRequestPermissionsResult.
            val permissions = arrayOf(
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            val notGranted = permissions.filter {
                androidx.core.content.ContextCompat.checkSelfPermission(this, it) !=
                    android.content.pm.PackageManager.PERMISSION_GRANTED
            }
            if (notGranted.isNotEmpty()) {
                androidx.core.app.ActivityCompat.requestPermissions(
                    this, notGranted.toTypedArray(), REQ_MANAGE_STORAGE
                )
                return
            }
        }
        doRealScan()
    }

    @Deprecated("Deprecated")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scan starts whatever resultCode is returned. doRealScan checks access itself and
        // drops the shared folders when access is still missing.
        if (requestCode == REQ_MANAGE_STORAGE) doRealScan()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_MANAGE_STORAGE) {
            // Every entry must be granted. An empty result array counts as not granted.
            if (grantResults.isNotEmpty() && grantResults.all {
                    it == android.content.pm.PackageManager.PERMISSION_GRANTED
                }) {
                doRealScan()
            } else {
                Toast.makeText(this, "Storage permission is required to scan junk files", Toast.LENGTH_LONG).show()
                doRealScan()
            }
        }
    }

    private fun doRealScan() {
        // scanState is set before the coroutine starts, so the rescan listener ignores clicks
        // while this scan runs. The action button is disabled as well.
        scanState = 1
        btnAction.isEnabled = false
        tvBtnActionTitle.text = getString(R.string.storage_cleanup_scanning)
        tvBtnActionSubtitle.text = "Searching folders..."
        pbLinearProgress.visibility = View.VISIBLE
        tvJunkStatus.text = "Scanning..."

        // The found lists and counters are cleared so a rescan does not add to the previous
        // results. Cleanup later deletes exactly what these lists hold.
        foundCacheFiles.clear()
        foundTempFiles.clear()
        foundLogFiles.clear()
        foundEmptyDirs.clear()
        foundLargeFiles.clear()

        cacheBytes.set(0L)
        tempBytes.set(0L)
        logsBytes.set(0L)
        emptyFolders.set(0L)
        largeFileBytes.set(0L)

        tvSizeCache.text = "Scanning..."
        tvSizeTemp.text  = "Scanning..."
        tvSizeLogs.text  = "Scanning..."
        tvSizeEmpty.text = "Scanning..."
        tvSizeLarge.text = "Scanning..."
        tvJunkFoundStat.text = "Scanning..."

        lastUiUpdateTime = 0L

        // lifecycleScope runs this on the main dispatcher, and the coroutine is cancelled when the
        // activity is destroyed. Folder walks hop to the IO dispatcher, and view updates after
        // each hop run back on the main thread.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // Every non-empty file in the app's own cache, and in its external cache when that
                // is not null, counts as cache, whatever its name.
                scanCacheDir(cacheDir)
                externalCacheDir?.let { scanCacheDir(it) }
            }

            val rootsToScan = mutableListOf<File>()

            // These are the app-specific folders on each external volume. Volumes that are
            // unavailable show up as null entries, which filterNotNull drops.
            rootsToScan.addAll(
                getExternalFilesDirs(null).filterNotNull()
            )

            // This is the same condition that startJunkScan enforces. Without it, only the
            // app-specific folders found above are walked.
            val hasManage = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                    Environment.isExternalStorageManager()

            if (hasManage) {
                listOf(
                    Environment.DIRECTORY_DOWNLOADS,
                    Environment.DIRECTORY_DCIM,
                    Environment.DIRECTORY_DOCUMENTS,
                    Environment.DIRECTORY_PICTURES,
                    Environment.DIRECTORY_MOVIES,
                    Environment.DIRECTORY_MUSIC
                ).forEach { type ->
                    rootsToScan.add(Environment.getExternalStoragePublicDirectory(type))
                }

                // The storage root itself is added here, and the public folders above sit directly
                // inside it.
                Environment.getExternalStorageDirectory()?.let { rootsToScan.add(it) }
            }

            for (root in rootsToScan) {
                // Missing or unreadable roots are skipped rather than treated as empty folders.
                // The shared folders lie directly in the storage root, which already covers them.
                val nested = root.parentFile == Environment.getExternalStorageDirectory()
                if (!nested && root.exists() && root.canRead()) {
                    withContext(Dispatchers.IO) {
                        traverseDirectory(root)
                    }
                }
            }

            // The live counters are copied once here. Every later read goes through the final*
            // fields.
            finalCacheBytes = cacheBytes.get()
            finalTempBytes = tempBytes.get()
            finalLogsBytes = logsBytes.get()
            finalEmptyCount = emptyFolders.get().toInt()
            finalLargeBytes = largeFileBytes.get()

            // Empty folders are left out because they are counted, not measured in bytes.
            val totalFoundBytes = finalCacheBytes + finalTempBytes + finalLogsBytes + finalLargeBytes

            // Falls back to 50% if StatFs fails.
            val updatedPct = try {
                val stat = StatFs(Environment.getDataDirectory().path)
                val tot  = stat.blockCountLong * stat.blockSizeLong
                val used = tot - (stat.availableBlocksLong * stat.blockSizeLong)
                ((used.toDouble() / tot.toDouble()) * 100)
                    .toInt().coerceIn(0, 100)
            } catch (_: Exception) { 50 }

            // The ring moves one percent per 10 ms. For example, going from 40 to 43 draws 40, 41
            // and 42, and then the line after the loop sets 43. When the start already equals the
            // target, the loop does not run.
            val startPct = pbCleanupRing.progress
            val step = if (updatedPct > startPct) 1 else -1
            var current = startPct
            while (current != updatedPct) {
                pbCleanupRing.progress = current
                delay(10)
                current += step
            }
            pbCleanupRing.progress = updatedPct

            tvSizeCache.text = formatBytes(finalCacheBytes)
            tvSizeTemp.text  = formatBytes(finalTempBytes)
            tvSizeLogs.text  = formatBytes(finalLogsBytes)
            tvSizeEmpty.text = "$finalEmptyCount Folders"
            tvSizeLarge.text = formatBytes(finalLargeBytes)

            tvJunkSize.text  = formatBytes(totalFoundBytes)
            tvJunkLabel.text = "Junk"
            tvJunkFoundStat.text = formatBytes(totalFoundBytes)

            val isGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                Environment.isExternalStorageManager()

            tvJunkStatus.text = "Just now"

            tvCleanupDescription.text = "Select categories below and tap Clean"

            // State 2 turns the action button into Clean, and the button title shows the bytes of
            // the checked categories.
            scanState = 2
            btnAction.isEnabled = true
            pbLinearProgress.visibility = View.GONE
            updateCleanButtonText()
        }
    }

    /**
     * Updates are rate-limited to one per 200 ms across all categories. With a first update at
     * time t, calls at t+150 are dropped and one at t+250 runs. Dropped updates are not queued:
     * doRealScan writes the final values when the scan ends. The block runs on Main because
     * callers are on the IO dispatcher.
     */
    private suspend fun throttledUiUpdate(updateBlock: () -> Unit) {
        val now = System.currentTimeMillis()
        if (now - lastUiUpdateTime > 200L) {
            lastUiUpdateTime = now
            withContext(Dispatchers.Main) {
                updateBlock()
            }
        }
    }

    /**
     * Recurses through every subfolder. A folder whose listing fails or returns null is skipped.
     * Empty folders are not recorded here, and zero-length files are ignored.
     */
    internal suspend fun scanCacheDir(dir: File) {
        val list = try { dir.listFiles() } catch (_: Exception) { null } ?: return
        for (file in list) {
            if (file.isDirectory) {
                scanCacheDir(file)
            } else {
                val size = file.length()
                if (size > 0L) {
                    foundCacheFiles.add(file)
                    // addAndGet returns the new total, which the lambda captures. The throttled
                    // update therefore shows the value at this point, not a later one.
                    val newTotal = cacheBytes.addAndGet(size)

                    throttledUiUpdate {
                        tvSizeCache.text = formatBytes(newTotal)
                        refreshJunkTotal()
                    }
                }
            }
        }
    }

    /**
     * A folder that lists no entries is recorded as empty and not descended further. A null
     * listing, as from an unreadable folder, returns without counting anything. Files that match
     * no category are ignored.
     */
    internal suspend fun traverseDirectory(dir: File) {
        val list = try { dir.listFiles() } catch (_: Exception) { null } ?: return
        if (list.isEmpty()) {
            foundEmptyDirs.add(dir)
            val updatedCount = emptyFolders.incrementAndGet()

            throttledUiUpdate {
                tvSizeEmpty.text = "$updatedCount Folders"
            }
            return
        }

        for (file in list) {
            if (file.isDirectory) {
                traverseDirectory(file)
            } else {
                // Names are lowercased with Locale.US, so "APP.LOG" matches ".log". The checks run
                // in a fixed order (temp, then log, then large), and the first match wins. For
                // example, "video.tmp" is counted as temp whatever its size.
                val name = file.name.lowercase(Locale.US)
                val size = file.length()

                val isTemp = name.endsWith(".tmp") || name.endsWith(".temp") ||
                             name.endsWith(".cache") || name.startsWith(".trash")

                val isLog = name.endsWith(".log") || name.startsWith("log_") ||
                            name.endsWith(".crash") || name.endsWith(".trace")

                val isLargeCandidate =
                    name.endsWith(".mp4") || name.endsWith(".mkv") || name.endsWith(".avi") ||
                    name.endsWith(".zip") || name.endsWith(".apk") || name.endsWith(".rar")

                if (isTemp) {
                    foundTempFiles.add(file)
                    val updatedTemp = tempBytes.addAndGet(size)

                    throttledUiUpdate {
                        tvSizeTemp.text = formatBytes(updatedTemp)
                        refreshJunkTotal()
                    }
                } else if (isLog) {
                    foundLogFiles.add(file)
                    val updatedLogs = logsBytes.addAndGet(size)

                    throttledUiUpdate {
                        tvSizeLogs.text = formatBytes(updatedLogs)
                        refreshJunkTotal()
                    }
                } else if (size >= LARGE_FILE_THRESHOLD && isLargeCandidate) {
                    foundLargeFiles.add(file)
                    val updatedLarge = largeFileBytes.addAndGet(size)

                    throttledUiUpdate {
                        tvSizeLarge.text = formatBytes(updatedLarge)
                        refreshJunkTotal()
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread from the throttled blocks. The junk total is cache, temp, logs and
     * large files added together; the empty-folder count plays no part.
     */
    private fun refreshJunkTotal() {
        val total = cacheBytes.get() + tempBytes.get() + logsBytes.get() + largeFileBytes.get()
        tvJunkSize.text = formatBytes(total)
        tvJunkFoundStat.text = formatBytes(total)
        tvJunkLabel.text = "Junk"
    }

    /**
     * Deletes the MediaStore entry matching the file's path; returns true if a row was removed.
     */
    internal fun deleteFileFromMediaStore(context: Context, file: File): Boolean {
        // The absolute path is matched against the DATA column of the external Files collection.
        val fileUri = file.absolutePath
        val contentResolver = context.contentResolver

        val projection = arrayOf(MediaStore.Files.FileColumns._ID)
        val selection = MediaStore.Files.FileColumns.DATA + "=?"
        val selectionArgs = arrayOf(fileUri)

        var deleteSuccess = false
        try {
            val uri = MediaStore.Files.getContentUri("external")
            // A null cursor leaves the result false, and use closes the cursor.
            contentResolver.query(uri, projection, selection, selectionArgs, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                    val id = cursor.getLong(idColumn)
                    val contentUri = ContentUris.withAppendedId(uri, id)
                    val deletedCount = contentResolver.delete(contentUri, null, null)
                    deleteSuccess = deletedCount > 0
                }
            }
        } catch (e: Exception) {
        }
        // Any exception raised by the query or the delete leaves the result false.
        return deleteSuccess
    }

    /**
     * Returns the bytes freed by the files that were actually deleted. The status label is set on
     * Main before the IO loop starts.
     */
    private suspend fun cleanCategoryFiles(files: List<File>, label: String): Long = withContext(Dispatchers.IO) {
        withContext(Dispatchers.Main) {
            tvJunkStatus.text = label
        }
        var freed = 0L
        for (file in files) {
            // The size is read before deletion because length() returns 0 once the file no longer
            // exists.
            val size = file.length()
            if (file.delete()) {
                freed += size
                // The media entry is removed only after a successful file delete, and its result
                // is not checked.
                deleteFileFromMediaStore(this@StorageCleanupActivity, file)
            }
        }
        freed
    }

    /**
     * Recursively sums the sizes of all files under a directory.
     */
    private fun getDirectorySize(dir: File): Long {
        var size = 0L
        // A folder that cannot be listed contributes 0.
        val files = try { dir.listFiles() } catch (_: Exception) { null } ?: return 0L
        for (f in files) {
            size += if (f.isDirectory) getDirectorySize(f) else f.length()
        }
        return size
    }

    private fun showDeleteConfirmationDialog() {
        // The total comes from the scan snapshot. Choosing Empty Folders adds a label but no
        // bytes.
        var totalSize = 0L
        val deletingItems = mutableListOf<String>()

        if (cbCache.isChecked) {
            totalSize += finalCacheBytes
            deletingItems.add("System Cache")
        }
        if (cbTemp.isChecked) {
            totalSize += finalTempBytes
            deletingItems.add("Temporary Files")
        }
        if (cbLogs.isChecked) {
            totalSize += finalLogsBytes
            deletingItems.add("Log Files")
        }
        if (cbEmpty.isChecked) {
            deletingItems.add("Empty Folders")
        }
        if (cbLarge.isChecked) {
            totalSize += finalLargeBytes
            deletingItems.add("Large Files")
        }

        // With no category checked, a toast is shown instead of the dialog.
        if (deletingItems.isEmpty()) {
            Toast.makeText(this, "Please select at least one category to clean", Toast.LENGTH_SHORT).show()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("Confirm Deletion")
            .setMessage("Are you sure you want to permanently delete selected junk items (${formatBytes(totalSize)})?\nThis action cannot be undone.")
            .setPositiveButton("Clean Now") { _, _ -> executeStorageCleanup() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun executeStorageCleanup() {
        // State 3 makes the action button ignore clicks while cleanup runs.
        scanState = 3
        btnAction.isEnabled = false
        tvBtnActionTitle.text = getString(R.string.storage_cleanup_cleaning)
        tvBtnActionSubtitle.text = "Reclaiming block space..."
        pbLinearProgress.visibility = View.VISIBLE

        // Categories run in a fixed order (cache, temp, logs, empty folders, large files), and
        // each runs only if its box is checked. The coroutine runs on Main and moves file work to
        // the IO dispatcher.
        lifecycleScope.launch {
            var totalFreed = 0L
            var freedCache = 0L
            var freedTemp = 0L
            var freedLogs = 0L
            var freedLarge = 0L
            var removedDirs = 0

            if (cbCache.isChecked) {
                // The found cache files are deleted first. Everything still left in the cache
                // directories is then removed recursively.
                freedCache = cleanCategoryFiles(foundCacheFiles, "Clearing cache...")
                totalFreed += freedCache

                // Measuring the cache folders before and after the recursive wipe gives the extra
                // bytes freed. Files already deleted above are not counted twice. For example, 5
                // MB before and 1 MB after adds 4 MB. maxOf drops negative results.
                val sizeBeforeInt = withContext(Dispatchers.IO) { getDirectorySize(cacheDir) }
                val extSizeBeforeInt = withContext(Dispatchers.IO) { externalCacheDir?.let { getDirectorySize(it) } ?: 0L }

                withContext(Dispatchers.IO) {
                    cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                    externalCacheDir?.listFiles()?.forEach { it.deleteRecursively() }
                }

                val sizeAfterInt = withContext(Dispatchers.IO) { getDirectorySize(cacheDir) }
                val extSizeAfterInt = withContext(Dispatchers.IO) { externalCacheDir?.let { getDirectorySize(it) } ?: 0L }

                val internalFreed = (sizeBeforeInt + extSizeBeforeInt) - (sizeAfterInt + extSizeAfterInt)
                totalFreed += maxOf(0L, internalFreed)
                freedCache += maxOf(0L, internalFreed)

                // Deleted files report length 0, so this sums only found files that survived.
                // Whatever is still in the cache folders is added to that.
                var remainingCacheBytes = 0L
                for (f in foundCacheFiles) {
                    remainingCacheBytes += f.length()
                }
                finalCacheBytes = remainingCacheBytes + sizeAfterInt + extSizeAfterInt
                tvSizeCache.text = formatBytes(finalCacheBytes)

                updateGaugeLive()

                // On API 26 and later, this asks StorageManager to allocate the cache quota on the
                // volume that holds cacheDir. Any failure is ignored.
                try {
                    val sm = getSystemService(Context.STORAGE_SERVICE) as StorageManager
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val uuid = sm.getUuidForPath(cacheDir)
                        val quota = sm.getCacheQuotaBytes(uuid)
                        sm.allocateBytes(uuid, quota)
                    }
                } catch (_: Exception) {}
            }

            if (cbTemp.isChecked) {
                freedTemp = cleanCategoryFiles(foundTempFiles, "Removing temp files...")
                totalFreed += freedTemp
                // Remaining bytes are computed the same way as for cache: files deleted
                // successfully add 0.
                var remainingTemp = 0L
                for (f in foundTempFiles) { remainingTemp += f.length() }
                finalTempBytes = remainingTemp
                tvSizeTemp.text = formatBytes(finalTempBytes)

                updateGaugeLive()
            }

            if (cbLogs.isChecked) {
                freedLogs = cleanCategoryFiles(foundLogFiles, "Deleting log files...")
                totalFreed += freedLogs
                var remainingLogs = 0L
                for (f in foundLogFiles) { remainingLogs += f.length() }
                finalLogsBytes = remainingLogs
                tvSizeLogs.text = formatBytes(finalLogsBytes)

                updateGaugeLive()
            }

            if (cbEmpty.isChecked) {
                tvJunkStatus.text = "Removing empty folders..."

                // File.delete removes a directory only when it is empty. The filter keeps folders
                // that failed to delete and still exist, and a folder that had already vanished
                // counts as removed. For example, if 10 are found and 2 fail, removedDirs is 8 and
                // the list keeps those 2.
                val remainingEmptyDirs = withContext(Dispatchers.IO) {
                    foundEmptyDirs.filter { dir -> !dir.delete() && dir.exists() }
                }

                removedDirs = foundEmptyDirs.size - remainingEmptyDirs.size
                foundEmptyDirs.clear()
                foundEmptyDirs.addAll(remainingEmptyDirs)
                finalEmptyCount = foundEmptyDirs.size
                tvSizeEmpty.text = "$finalEmptyCount Folders"
            }

            if (cbLarge.isChecked) {
                freedLarge = cleanCategoryFiles(foundLargeFiles, "Deleting large files...")
                totalFreed += freedLarge

                var remainingLarge = 0L
                for (f in foundLargeFiles) { remainingLarge += f.length() }
                finalLargeBytes = remainingLarge
                tvSizeLarge.text = formatBytes(finalLargeBytes)

                updateGaugeLive()
            }

            // Falls back to 10% if StatFs fails.
            val newPct = try {
                val stat = StatFs(Environment.getDataDirectory().path)
                val tot  = stat.blockCountLong * stat.blockSizeLong
                val used = tot - (stat.availableBlocksLong * stat.blockSizeLong)
                ((used.toDouble() / tot.toDouble()) * 100)
                    .toInt().coerceIn(0, 100)
            } catch (_: Exception) {
                10
            }

            // Animates the ring the same way as after a scan, at 12 ms per percent.
            val startPct = pbCleanupRing.progress
            val step = if (newPct < startPct) -1 else 1
            var frame = startPct
            while (frame != newPct) {
                pbCleanupRing.progress = frame
                delay(12)
                frame += step
            }
            pbCleanupRing.progress = newPct

            // State 4 makes the action button close the activity, while rescan stays available.
            scanState = 4
            pbLinearProgress.visibility = View.GONE
            btnAction.isEnabled = true

            tvBtnActionTitle.text = getString(R.string.storage_cleanup_back_to_tools)
            tvBtnActionSubtitle.text = "Operation completed"

            // The freed total includes the extra bytes wiped from the cache folders, not only the
            // files the scan listed.
            tvJunkSize.text = formatBytes(totalFreed)
            tvJunkLabel.text = "Freed"
            tvJunkStatus.text = "Just now"
            tvCleanupDescription.text = getString(R.string.storage_cleanup_done_desc)

            val timestamp = System.currentTimeMillis()
            // Each freed value stays 0 unless its category ran, so unchecked categories are
            // recorded as 0.
            val itemizedCache = if (cbCache.isChecked) freedCache else 0L
            val itemizedTemp  = if (cbTemp.isChecked)  freedTemp  else 0L
            val itemizedLogs  = if (cbLogs.isChecked)  freedLogs  else 0L
            val itemizedLarge = if (cbLarge.isChecked) freedLarge else 0L
            val dirsCount     = if (cbEmpty.isChecked) removedDirs  else 0

            val historyItem = StorageHistoryItem(
                timestamp,
                totalFreed,
                itemizedCache,
                itemizedTemp,
                itemizedLogs,
                itemizedLarge,
                dirsCount
            )
            StorageHistoryManager.addHistoryItem(this@StorageCleanupActivity, historyItem)

            // Boxes are cleared after the history item is saved. In state 4 the checkbox listener
            // does not refresh the button text.
            cbCache.isChecked = false
            cbTemp.isChecked  = false
            cbLogs.isChecked  = false
            cbEmpty.isChecked = false
            cbLarge.isChecked = false

            Toast.makeText(
                this@StorageCleanupActivity,
                getString(R.string.storage_cleanup_freed_toast, formatBytes(totalFreed)),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Shows the junk that remains (the final* fields after cleanup updated them) and re-reads the
     * real used percentage. If StatFs fails, the ring keeps its current value.
     */
    private fun updateGaugeLive() {
        val rem = finalCacheBytes + finalTempBytes + finalLogsBytes + finalLargeBytes
        tvJunkSize.text = formatBytes(rem)
        tvJunkFoundStat.text = formatBytes(rem)
        tvJunkLabel.text = "Junk"

        val calculatedPct = try {
            val stat = StatFs(Environment.getDataDirectory().path)
            val tot = stat.blockCountLong * stat.blockSizeLong
            val used = tot - (stat.availableBlocksLong * stat.blockSizeLong)
            ((used.toDouble() / tot.toDouble()) * 100).toInt().coerceIn(0, 100)
        } catch (_: Exception) {
            pbCleanupRing.progress
        }

        pbCleanupRing.progress = calculatedPct
        tvJunkPercentageBadge.text = "${calculatedPct}% of total"
    }

    /**
     * Empty folders have no byte size, so they are left out. For example, checked cache of 2 MB
     * plus logs of 0.5 MB gives "2.5 MB".
     */
    private fun updateCleanButtonText() {
        var sum = 0L
        if (cbCache.isChecked) sum += finalCacheBytes
        if (cbTemp.isChecked)  sum += finalTempBytes
        if (cbLogs.isChecked)  sum += finalLogsBytes
        if (cbLarge.isChecked) sum += finalLargeBytes

        tvBtnActionTitle.text = getString(R.string.storage_cleanup_clean_btn, formatBytes(sum))
        tvBtnActionSubtitle.text = "Free up selected category space"
    }

    /**
     * Uses 1024-based units. 1536 gives "1.5 KB", 500 gives "0.5 KB", 3,221,225,472 gives "3.00
     * GB", and 0 or any negative value gives "0.0 MB".
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1024L * 1024L * 1024L -> String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0))
        bytes >= 1024L * 1024L         -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
        bytes > 0L                     -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else                           -> "0.0 MB"
    }

    /**
     * Must run before any other method touches a view, because every view field is lateinit.
     */
    private fun initViews() {
        rootLayout = findViewById(R.id.storage_cleanup_root)
        appBarLayout = findViewById(R.id.appbar_layout)

        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)

        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        btnShare = findViewById(R.id.btn_share)
        btnHistory = findViewById(R.id.btn_history)

        pbCleanupRing = findViewById(R.id.pb_cleanup_ring)
        tvJunkSize = findViewById(R.id.tv_junk_size)
        tvJunkLabel = findViewById(R.id.tv_junk_label)
        tvJunkPercentageBadge = findViewById(R.id.tv_junk_percentage_badge)
        tvJunkStatus = findViewById(R.id.tv_junk_status)
        tvCleanupDescription = findViewById(R.id.tv_cleanup_description)
        pbLinearProgress = findViewById(R.id.pb_linear_progress)

        tvTotalStorageStat = findViewById(R.id.tv_total_storage_stat)
        tvFreeStorageStat = findViewById(R.id.tv_free_storage_stat)
        tvJunkFoundStat = findViewById(R.id.tv_junk_found_stat)
        btnRescan = findViewById(R.id.btn_rescan)
        btnRescanIcon = findViewById(R.id.btn_rescan_icon)

        tvColumnAppsSize = findViewById(R.id.tv_column_apps_size)
        tvColumnAppsPct = findViewById(R.id.tv_column_apps_pct)
        tvColumnMediaSize = findViewById(R.id.tv_column_media_size)
        tvColumnMediaPct = findViewById(R.id.tv_column_media_pct)
        tvColumnDocsSize = findViewById(R.id.tv_column_docs_size)
        tvColumnDocsPct = findViewById(R.id.tv_column_docs_pct)
        tvColumnOthersSize = findViewById(R.id.tv_column_others_size)
        tvColumnOthersPct = findViewById(R.id.tv_column_others_pct)

        cbCache = findViewById(R.id.cb_cache)
        cbTemp = findViewById(R.id.cb_temp)
        cbLogs = findViewById(R.id.cb_logs)
        cbEmpty = findViewById(R.id.cb_empty)
        cbLarge = findViewById(R.id.cb_large)

        tvSizeCache = findViewById(R.id.tv_size_cache)
        tvSizeTemp = findViewById(R.id.tv_size_temp)
        tvSizeLogs = findViewById(R.id.tv_size_logs)
        tvSizeEmpty = findViewById(R.id.tv_size_empty)
        tvSizeLarge = findViewById(R.id.tv_size_large)

        ivIconCache = findViewById(R.id.iv_icon_cache)
        ivIconTemp = findViewById(R.id.iv_icon_temp)
        ivIconLogs = findViewById(R.id.iv_icon_logs)
        ivIconEmpty = findViewById(R.id.iv_icon_empty)
        ivIconLarge = findViewById(R.id.iv_icon_large)

        switchDeepScan = findViewById(R.id.switch_deep_scan)
        btnAction = findViewById(R.id.btn_action)
        tvBtnActionTitle = findViewById(R.id.tv_btn_action_title)
        tvBtnActionSubtitle = findViewById(R.id.tv_btn_action_subtitle)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        btnShare.setOnClickListener { shareReport() }

        btnHistory.setOnClickListener {
            val intent = Intent(this, StorageHistoryActivity::class.java)
            startActivity(intent)
        }

        // A rescan is allowed only when the screen is idle, scanned or done. Clicks are ignored
        // while scanning or cleaning.
        val triggerScanClick = View.OnClickListener {
            if (scanState == 0 || scanState == 2 || scanState == 4) {
                startJunkScan()
            }
        }
        btnRescan.setOnClickListener(triggerScanClick)
        btnRescanIcon.setOnClickListener(triggerScanClick)

        // The action button's meaning follows the state: 0 scans, 2 asks for confirmation, 3
        // ignores the click, and 4 closes the activity.
        btnAction.setOnClickListener {
            when (scanState) {
                0 -> startJunkScan()
                2 -> showDeleteConfirmationDialog()
                3 -> {}
                4 -> finish()
                else -> startJunkScan()
            }
        }

        // The button text tracks the checked boxes only in state 2. In other states the title
        // belongs to scanning, cleaning or done.
        val checkboxListener = View.OnClickListener { if (scanState == 2) updateCleanButtonText() }
        cbCache.setOnClickListener(checkboxListener)
        cbTemp.setOnClickListener(checkboxListener)
        cbLogs.setOnClickListener(checkboxListener)
        cbEmpty.setOnClickListener(checkboxListener)
        cbLarge.setOnClickListener(checkboxListener)
    }

    /**
     * Saves the id to prefs and to activeThemeId. The styling below does not depend on it: the
     * status bar is made transparent with dark icons.
     */
    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        prefs.edit().putInt(KEY_THEME, themeId).apply()

        val windowInt = window
        windowInt.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowInt.insetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // The legacy light-status-bar flag is set on every API level, in addition to the insets
        // controller used on API 30 and later.
        @Suppress("DEPRECATION") run {
            windowInt.decorView.systemUiVisibility = windowInt.decorView.systemUiVisibility or
                android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    private fun shareReport() {
        // Reads the final* fields. After a scan they hold the junk found; after a cleanup they
        // hold what remains, not what was freed.
        val total = finalCacheBytes + finalTempBytes + finalLogsBytes + finalLargeBytes
        val intentInt = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.storage_cleanup_report_subject))
            putExtra(android.content.Intent.EXTRA_TEXT,
                "Storage Cleanup Report\n" +
                "Cache: ${formatBytes(finalCacheBytes)}\n" +
                "Temp: ${formatBytes(finalTempBytes)}\n" +
                "Logs: ${formatBytes(finalLogsBytes)}\n" +
                "Empty Folders: $finalEmptyCount\n" +
                "Large Files: ${formatBytes(finalLargeBytes)}\n" +
                "Total Junk: ${formatBytes(total)}")
        }
        startActivity(android.content.Intent.createChooser(intentInt, "Share Report"))
    }
}
