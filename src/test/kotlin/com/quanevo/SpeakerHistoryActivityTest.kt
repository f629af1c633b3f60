package com.quanevo

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SpeakerHistoryActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun runsAreListedNewestFirstAndCanBeDeletedOrCleared() {
        SpeakerHistoryManager.addHistoryItem(app, SpeakerHistoryItem(1_000L, "Normal", "100 Hz - 200 Hz"))
        SpeakerHistoryManager.addHistoryItem(app, SpeakerHistoryItem(2_000L, "Super Clean (Partial)", "250 Hz - 300 Hz"))
        val activity = Robolectric.buildActivity(SpeakerHistoryActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_speaker_history)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        assertEquals(2, list.childCount)
        val first = list.getChildAt(0)
        assertEquals("Super Clean (Partial) Mode", first.findViewById<TextView>(R.id.tv_history_mode).text.toString())
        assertEquals("Swept: 250 Hz - 300 Hz", first.findViewById<TextView>(R.id.tv_history_freq).text.toString())

        first.findViewById<View>(R.id.btn_delete).performClick()
        assertEquals(listOf("Normal"), SpeakerHistoryManager.getHistory(app).map { it.modeName })

        activity.findViewById<View>(R.id.btn_clear_all).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, SpeakerHistoryManager.getHistory(app).size)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_empty_history).visibility)

        activity.findViewById<View>(R.id.btn_clear_all).performClick()
        assertEquals("No history to clear", ShadowToast.getTextOfLatestToast())
    }
}
