/*
 * Checks the storage overview screen against fixed file system numbers. ShadowStatFs registers
 * block counts for the data folder in every test, and for the external storage folder in one test,
 * before the activity is started. The assertions cover the usage percentages and sizes, the SD
 * card section in both of its states, the expandable folder list, the buttons that open other
 * screens and the shared report.
 */
package com.quanevo

import android.content.Intent
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class StorageInfoActivityTest {

    // 64 GiB data partition with 16 GiB available, in 4 KiB blocks.
    init { ShadowStatFs.registerStats(Environment.getDataDirectory(), 16_777_216, 4_194_304, 4_194_304) }

    private fun start() = Robolectric.buildActivity(StorageInfoActivity::class.java).setup().get()
    private fun StorageInfoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun StorageInfoActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun showsInternalStorageFromStatFs() {
        val activity = start()
        // registerStats takes total, free and available blocks; (16,777,216 − 4,194,304) used out
        // of 16,777,216 is 75%.
        assertEquals("75%", activity.text(R.id.tv_internal_percent))
        assertEquals(75, activity.findViewById<RamProgressView>(R.id.pb_storage_ring).progress)
        assertEquals(75, activity.findViewById<ProgressBar>(R.id.pb_internal_storage).progress)
        // At 4 KiB a block this is 48 and 64 GiB, printed as GB with two decimals.
        assertEquals("48.00 GB / 64.00 GB", activity.text(R.id.tv_internal_used_total))
        assertEquals("16.00 GB Free", activity.text(R.id.tv_internal_free_lbl))
        assertEquals("16.32 GB", activity.text(R.id.tv_breakdown_apps_size))
        assertEquals("1.92 GB", activity.text(R.id.tv_legend_others_size))
    }

    @Test
    fun theSdCardShowsWhenMountedAndTheNoticeOtherwise() {
        // The external state is set before each start so the new activity is created with it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        var activity = start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_external_unmounted).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_external_details).visibility)

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // 250 available out of 1000 blocks also gives 75% used on the card.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 250, 250)
        activity = start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_external_details).visibility)
        assertEquals("75%", activity.text(R.id.tv_external_percent))
    }

    @Test
    fun directoriesExpandAndTheActionsOpenCleanupAndTheStorageManager() {
        val activity = start()
        // Expanding shows the folder list, where the cache row holds the app's cache path.
        activity.click(R.id.btn_expand_directories)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_directories_expanded).visibility)
        assertEquals(activity.cacheDir.absolutePath, activity.text(R.id.tv_dir_cache))
        activity.click(R.id.btn_clean_junk)
        assertEquals(StorageCleanupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.click(R.id.btn_storage_manager)
        // The storage manager button opens the system storage settings through an action, not a
        // class name.
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun shareSendsTheStorageReport() {
        val activity = start()
        activity.click(R.id.btn_share)
        // The chooser wraps the report intent; the report labels its lines with names set in
        // double asterisks.
        val report = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report.contains("- **Free Space**: 16.00 GB"))
        assertTrue(report.contains("- **Usage Level**: 75%"))
    }
}
