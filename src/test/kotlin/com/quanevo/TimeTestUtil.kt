package com.quanevo

import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The wall clock runs on while a test reads the screen, so a shown time is checked against the
 * times of the last few seconds in that zone.
 */
fun assertShowsTimeIn(zoneId: String, pattern: String, shown: CharSequence) {
    val format = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone(zoneId) }
    val now = System.currentTimeMillis()
    val recent = (0..3).map { format.format(Date(now - it * 1000L)) }
    assertTrue("$shown is not the time in $zoneId (${recent.first()})", shown.toString() in recent)
}

/** Picks the entry with that text in the list of the open AlertDialog. */
fun pickInLatestDialog(item: String) {
    val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
    val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
    list.performItemClick(null, index, index.toLong())
}
