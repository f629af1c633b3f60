/*
 * Opens the notifications screen on a fresh install and checks three things: it lists the two
 * shipped notices with an unread dot, the second notice names every tool whose id is in
 * NEW_TOOL_IDS, and opening the screen leaves no unread notices.
 */
package com.quanevo

import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        .findViewById<ListView>(R.id.list_notifications)

    @Test
    fun aFreshInstallListsTheShippedNoticesAndOpeningMarksThemRead() {
        val rows = open().adapter.let { list -> (0 until list.count).map { list.getItem(it) as Map<*, *> } }
        assertEquals(listOf("● Welcome to Quanevo Toolkit", "● New tools"), rows.map { it["title"] })
        for (tool in ToolProvider.getTools().filter { it.id in NEW_TOOL_IDS }) {
            assertTrue(tool.name, rows[1]["message"].toString().contains(tool.name))
        }
        assertEquals(0, NotificationManager.getUnreadCount(app))
        // This title comes from a second, newly built activity, so the missing "● " shows that the
        // read state outlived the first screen.
        assertEquals("Welcome to Quanevo Toolkit", (open().adapter.getItem(0) as Map<*, *>)["title"])
    }
}
