package com.quanevo

import android.content.Context
import android.view.View
import android.widget.ListView
import org.junit.Assert.assertEquals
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
    fun openingTheNoticesListsThemAndMarksThemRead() {
        app.getSharedPreferences("notification_prefs", Context.MODE_PRIVATE).edit().putString(
            "notifications",
            """[{"title":"Welcome","message":"Hello","read":true},{"title":"Update","message":"New tools"}]"""
        ).commit()
        assertEquals(1, NotificationManager.getUnreadCount(app))

        val list = open()
        assertEquals("Welcome", (list.adapter.getItem(0) as Map<*, *>)["title"])
        assertEquals("● Update", (list.adapter.getItem(1) as Map<*, *>)["title"])
        assertEquals("New tools", (list.adapter.getItem(1) as Map<*, *>)["message"])
        assertEquals(0, NotificationManager.getUnreadCount(app))
    }

    @Test
    fun noNoticesShowsTheEmptyState() {
        assertEquals(View.VISIBLE, open().emptyView.visibility)
    }
}
