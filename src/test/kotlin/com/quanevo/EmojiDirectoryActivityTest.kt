package com.quanevo

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmojiDirectoryActivityTest {

    private val activity = Robolectric.buildActivity(EmojiDirectoryActivity::class.java).setup().get()
    private val grid get() = activity.findViewById<RecyclerView>(R.id.rv_emojis)
    private val tabs get() = activity.findViewById<TabLayout>(R.id.tab_layout)
    private val clipboard get() = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private fun board() = activity.findViewById<TextView>(R.id.tv_board_text).text.toString()
    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()
    private fun tile(position: Int): View {
        shadowOf(Looper.getMainLooper()).idle()
        return grid.getChildAt(position)
    }
    private fun tileText(position: Int) = tile(position).findViewById<TextView>(R.id.tv_emoji_text).text.toString()

    @Test
    fun tappedEmojisAreTypedOnTheBoardAndTheBoardIsCopiedAndShared() {
        tile(0).performClick()
        tile(1).performClick()
        assertEquals("😀😁", board())
        assertEquals("😁", clipboard.primaryClip!!.getItemAt(0).text.toString())
        tap(R.id.btn_board_backspace)
        assertEquals("😀", board())

        tap(R.id.btn_board_copy)
        assertEquals("😀", clipboard.primaryClip!!.getItemAt(0).text.toString())
        tap(R.id.btn_board_share)
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("😀", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun tabsPickACategoryAndSearchLooksInAllOfThem() {
        assertEquals(11, tabs.tabCount)
        tabs.getTabAt(8)!!.select()
        assertEquals("🇧🇩", tileText(0))

        tabs.getTabAt(0)!!.select()
        activity.findViewById<EditText>(R.id.et_search).setText("BD")
        assertEquals(1, grid.adapter!!.itemCount)
        assertEquals("🇧🇩", tileText(0))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_clear_search).visibility)
    }

    @Test
    fun anEmptyBoardIsNotCopiedOrSharedAndResetClearsEverything() {
        tap(R.id.btn_board_copy)
        assertEquals("Board is empty", ShadowToast.getTextOfLatestToast())
        tap(R.id.btn_board_share)
        assertEquals("Board is empty", ShadowToast.getTextOfLatestToast())

        tile(0).performClick()
        tabs.getTabAt(3)!!.select()
        activity.findViewById<EditText>(R.id.et_search).setText("heart")
        tap(R.id.btn_reset)
        assertEquals("", board())
        assertEquals(0, tabs.selectedTabPosition)
        assertEquals("", activity.findViewById<EditText>(R.id.et_search).text.toString())
        assertEquals("😀", tileText(0))
    }
}
