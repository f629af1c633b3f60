/*
 * Tests the all-tools browser. It opens on the category named by the "selected_category" extra, in
 * a ViewPager2 whose pages are lists of tools. The tall screen qualifier makes every tool row on a
 * page bind, so findViewHolderForAdapterPosition returns a holder for each position and the !!
 * calls hold. page() idles the main looper, reaches the pager's inner RecyclerView and returns the
 * current page's item view, which is itself a RecyclerView. names() reads each row's tool_name in
 * adapter order.
 */
package com.quanevo

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class AllToolsActivityTest {

    private val activity = Robolectric.buildActivity(
        AllToolsActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), AllToolsActivity::class.java).putExtra("selected_category", "Calculator")
    ).setup().get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun page(): RecyclerView {
        shadowOf(Looper.getMainLooper()).idle()
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager)
        // The first child of ViewPager2 is the RecyclerView that holds its pages.
        val pages = pager.getChildAt(0) as RecyclerView
        return pages.findViewHolderForAdapterPosition(pager.currentItem)!!.itemView as RecyclerView
    }
    private fun names() = page().let { list -> (0 until list.adapter!!.itemCount).map {
        list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tool_name).text.toString() } }

    @Test
    fun aCategoryOpensOnItsPageWithItsCountAndOpensItsTools() {
        assertEquals("6 in Calculator", text(R.id.tv_tool_count))
        assertEquals("Calculator", names().first())
        // Position 1 in the default order is the BMI tool. Opening it starts its activity and
        // writes its key into the recently used preferences, as the next checks show.
        page().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(BmiCalculatorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("bmi_calculator", activity.getSharedPreferences("recently_used_prefs", Context.MODE_PRIVATE)
            .getString("recently_used_list", ""))

        // Category chips are found by a tag that equals the category name.
        activity.categoriesContainerChip("Games").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("5 in Games", text(R.id.tv_tool_count))
    }

    @Test
    fun searchNarrowsThePageOrShowsTheEmptyState() {
        activity.findViewById<EditText>(R.id.search_edit_text).setText("fuel")
        // The count label follows the search filter at once, with no looper idle needed.
        assertEquals("1 in Calculator", text(R.id.tv_tool_count))
        assertEquals(listOf("Fuel Calculator"), names())
        activity.findViewById<EditText>(R.id.search_edit_text).setText("zzzz")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_empty_state).visibility)
    }

    @Test
    fun sortAndListLayout() {
        activity.findViewById<View>(R.id.btn_filter).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        // The sort choices appear in a popup window whose content is a ListView. The Z-to-A entry
        // is found by its label, not by a fixed position.
        val zToA = (0 until list.count).first { list.getItemAtPosition(it).toString() == "Alphabetical (Z - A)" }
        list.performItemClick(list.getChildAt(zToA), zToA, list.getItemIdAtPosition(zToA))
        assertEquals(listOf("Interest Calculator", "Fuel Calculator", "Discount Calculator", "Currency Converter",
            "Calculator", "BMI Calculator"), names())

        activity.findViewById<View>(R.id.btn_grid_toggle).performClick()
        // After the toggle the page uses a single column, which is the list layout.
        assertEquals(1, (page().layoutManager as GridLayoutManager).spanCount)
    }

    private fun AllToolsActivity.categoriesContainerChip(category: String) =
        findViewById<View>(R.id.layout_categories_container).findViewWithTag<View>(category)
}
