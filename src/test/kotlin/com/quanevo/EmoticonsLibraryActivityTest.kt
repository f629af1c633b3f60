package com.quanevo

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EmoticonsLibraryActivityTest {

    private val activity = Robolectric.buildActivity(EmoticonsLibraryActivity::class.java).setup().get()
    private val list get() = activity.findViewById<RecyclerView>(R.id.rv_emoticons)
    private val clipboard get() = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun search(query: String) = activity.findViewById<EditText>(R.id.et_search).setText(query)
    private fun chip(group: Int, label: String): Chip {
        val g = activity.findViewById<ViewGroup>(group)
        return (0 until g.childCount).map { g.getChildAt(it) as Chip }.first { it.text == label }
    }
    private fun shown(): List<String> {
        idle()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_emoticon_text).text.toString() }
    }

    @Test
    fun searchingAndPickingACategoryNarrowTheListAndACardCopiesItsFace() {
        assertEquals(88, list.adapter!!.itemCount)
        search("cat")
        assertEquals(listOf("(=^･^=)", "(=;ｪ;=)", "(=^ ◡ ^=)", "(=^ᆺ^=)", "(=^‥^=)", "( =ω= )"), shown())
        search("sad")
        chip(R.id.cg_categories, "Love").performClick()
        assertEquals(listOf("(づ◡﹏◡)づ"), shown())

        val card = list.getChildAt(0)
        card.findViewById<View>(R.id.btn_copy).performClick()
        assertEquals("(づ◡﹏◡)づ", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Copied!", card.findViewById<TextView>(R.id.tv_copy_text).text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        assertEquals("Copy", card.findViewById<TextView>(R.id.tv_copy_text).text.toString())
        card.findViewById<View>(R.id.btn_share).performClick()
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("(づ◡﹏◡)づ", sent.getStringExtra(Intent.EXTRA_TEXT))

        activity.findViewById<View>(R.id.btn_reset).performClick()
        assertEquals("", text(R.id.et_search))
        assertEquals(88, list.adapter!!.itemCount)
    }

    @Test
    fun theCreatorJoinsThePickedPartsAndCopiesTheFace() {
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        tabs.getTabAt(1)!!.select()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_creator).visibility)
        assertEquals("(◕‿◕)", text(R.id.tv_creator_preview))
        chip(R.id.cg_left_eye, "ಠ").performClick()
        chip(R.id.cg_mouth, "益").performClick()
        chip(R.id.cg_right_arm, "Empty").performClick()
        idle()
        assertEquals("(ಠ益◕", text(R.id.tv_creator_preview))

        activity.findViewById<View>(R.id.btn_creator_copy).performClick()
        assertEquals("(ಠ益◕", clipboard.primaryClip!!.getItemAt(0).text.toString())

        activity.findViewById<View>(R.id.btn_reset).performClick()
        assertEquals("(◕‿◕)", text(R.id.tv_creator_preview))
    }

    @Test
    fun aRotationKeepsTheCreatorFaceItsChipsShow() {
        val rotated = Robolectric.buildActivity(EmoticonsLibraryActivity::class.java).setup().recreate().get()
        idle()
        assertEquals("(◕‿◕)", rotated.findViewById<TextView>(R.id.tv_creator_preview).text.toString())
    }
}
