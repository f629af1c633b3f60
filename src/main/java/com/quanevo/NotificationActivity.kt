package com.quanevo

import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.appcompat.app.AppCompatActivity

/**
 * Lists the app's notices from NotificationManager, unread ones marked with a dot, and marks them
 * all read once shown, so the dashboard's badge clears on return.
 */
class NotificationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        val notices = NotificationManager.getNotifications(this)
        val rows = (0 until notices.length()).map { i ->
            val notice = notices.getJSONObject(i)
            mapOf(
                "title" to (if (notice.optBoolean("read")) "" else "● ") + notice.optString("title"),
                "message" to notice.optString("message")
            )
        }
        val list = findViewById<ListView>(R.id.list_notifications)
        list.emptyView = findViewById(R.id.tv_notifications_empty)
        list.adapter = SimpleAdapter(
            this, rows, android.R.layout.simple_list_item_2,
            arrayOf("title", "message"), intArrayOf(android.R.id.text1, android.R.id.text2)
        )
        NotificationManager.markAllRead(this)
    }
}
