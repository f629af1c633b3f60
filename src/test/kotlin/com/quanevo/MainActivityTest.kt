/*
 * Exercises the home screen: dashboard cards fed by storage, memory, battery and pedometer
 * readings, the weather chip, the tool catalogue and search, favourites and recent history, and
 * navigation targets. It also covers the notification badge and the first-start battery dialog.
 * Screens are checked by the intent the home screen starts, often by building that screen from the
 * intent. WebStandInsRule runs around each test.
 */
package com.quanevo

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule val web = WebStandInsRule()

    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * The screen is created lazily so a test can register storage, memory, battery and preference
     * values before it first reads them.
     */
    private val activity by lazy { controller.setup().get() }

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun click(id: Int) = view<View>(id).performClick()
    /**
     * nextStartedActivity removes the intent it returns from the shadow's queue, so each call
     * yields the next started screen or null.
     */
    private fun started() = shadowOf(activity).nextStartedActivity
    private fun startedClass() = started()?.component?.className?.substringAfterLast('.')
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * findViewHolderForAdapterPosition finds only holders already laid out, and the !! throws if
     * the position is not bound.
     */
    private fun card(list: Int, position: Int) =
        view<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView
    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    @Test
    fun theCardsShowTheReadingsAndOpenTheirTools() {
        // 1000 blocks with 250 available leaves 75% used. Memory is 8 GiB with 2 GiB available,
        // again 75% used and 2.0 GB free. A battery level of 45 on a scale of 50 is 90%.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 2L shl 30 })
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
        app.getSharedPreferences("pedometer_prefs", Context.MODE_PRIVATE).edit()
            .putInt("pedometer_steps_today", 7500).putInt("pedometer_goal", 10000).commit()

        // The test waits for the RAM figure to appear before checking the other readings.
        waitUntil { text(R.id.tv_db_ram_percent) == "75%" }
        assertEquals("75%", text(R.id.tv_db_storage_percent))
        assertEquals("7500", text(R.id.tv_db_steps_count))
        assertEquals("Goal: 10000", text(R.id.tv_db_steps_goal))
        assertEquals("90%", text(R.id.tv_db_battery_percent))
        assertEquals("2.0 GB free", text(R.id.tv_db_ram_detail))

        val tools = listOf(R.id.card_db_storage to "StorageCleanupActivity", R.id.card_db_steps to "PedometerActivity",
            R.id.card_db_battery to "BatteryInfoActivity", R.id.card_db_ram to "RamInfoActivity")
        for ((card, tool) in tools) {
            click(card)
            assertEquals(tool, startedClass())
        }
    }

    @Test
    fun theWeatherChipShowsTheWeatherWhereTheConnectionIs() {
        // Waits until the "--°C" text has been replaced before checking the chip.
        waitUntil { text(R.id.tv_weather_temp) != "--°C" }
        assertEquals("28°C", text(R.id.tv_weather_temp))
        assertEquals("🌧️ Sylhet, Rainy", text(R.id.tv_weather_info))
    }

    @Test
    fun eachToolOfTheCatalogueOpensItsOwnScreen() {
        val tools = ToolProvider.getTools()
        assertEquals(tools.size, view<RecyclerView>(R.id.tools_recycler_view).adapter!!.itemCount)
        // Every catalogue card must start some screen, and building that screen from its intent
        // checks that it can be set up. The collected class names must all differ, so no two tools
        // share a screen.
        val screens = tools.indices.map { i ->
            card(R.id.tools_recycler_view, i).performClick()
            val intent = started()
            assertNotNull("${tools[i].id} opens no screen", intent)
            Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java), intent).setup()
            intent.component!!.className
        }
        assertEquals(tools.size, screens.toSet().size)
    }

    @Test
    fun searchShowsTheMatchesOrTheEmptyState() {
        view<EditText>(R.id.search_edit_text).setText("bmi")
        // Idling the main looper lets the search react to the typed text before the dashboard and
        // results are checked.
        idle()
        assertEquals(View.GONE, view<View>(R.id.layout_dashboard_content).visibility)
        assertEquals(1, view<RecyclerView>(R.id.search_results_recycler_view).adapter!!.itemCount)
        card(R.id.search_results_recycler_view, 0).performClick()
        assertEquals("BmiCalculatorActivity", startedClass())

        view<EditText>(R.id.search_edit_text).setText("zzzz")
        assertEquals(View.VISIBLE, view<View>(R.id.search_results_empty_state).visibility)
        click(R.id.btn_clear_search)
        assertEquals(View.VISIBLE, view<View>(R.id.layout_dashboard_content).visibility)
    }

    @Test
    fun aStarredToolShowsInFavorites() {
        // The star on the first card, the Analog Clock, is pressed rather than the card itself.
        card(R.id.tools_recycler_view, 0).findViewById<View>(R.id.iv_favorite_star).performClick()
        assertEquals("Analog Clock added to favorites", ShadowToast.getTextOfLatestToast())
        click(R.id.nav_favorites)
        // The favourites screen is built from the intent the favourites nav item started, and it
        // must list just the starred tool.
        val favorites = Robolectric.buildActivity(FavoritesActivity::class.java, started()).setup().get()
        val list = favorites.findViewById<RecyclerView>(R.id.favorites_recycler_view)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Analog Clock", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tool_name).text)
    }

    @Test
    fun anOpenedToolShowsInTheRecentRowAndInHistory() {
        assertEquals(View.VISIBLE, view<View>(R.id.card_recently_used_empty).visibility)
        card(R.id.tools_recycler_view, 7).performClick() // Calculator
        val recent = view<LinearLayout>(R.id.layout_recently_used).getChildAt(0)
        assertEquals("Calculator", recent.findViewById<TextView>(R.id.tv_tool_name).text)
        assertEquals("Just now", recent.findViewById<TextView>(R.id.tv_tool_time).text)

        // Discards the Calculator intent started by the card click, so the following started()
        // returns the history screen's intent.
        started()
        click(R.id.qa_recent)
        val history = Robolectric.buildActivity(HistoryActivity::class.java, started()).setup().get()
        val list = history.findViewById<RecyclerView>(R.id.history_recycler_view)
        assertEquals("Calculator", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tool_name).text)
        history.findViewById<View>(R.id.btn_clear_history).performClick()
        // Clearing history asks for confirmation first, and the positive button must empty the
        // list and show the empty state.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.layout_empty_state).visibility)
    }

    @Test
    fun chipsBarAndHeaderOpenTheirScreens() {
        click(R.id.btn_category_games)
        // The category chip opens a screen carrying the category name as the selected_category
        // extra.
        assertEquals("Games", started().getStringExtra("selected_category"))
        val targets = listOf(R.id.nav_categories to "AllToolsActivity", R.id.nav_favorites to "FavoritesActivity",
            R.id.nav_history to "HistoryActivity", R.id.nav_settings to "SettingsActivity", R.id.qa_more to "AllToolsActivity",
            R.id.btn_qr_scanner_shortcut to "QrScannerActivity", R.id.btn_notification to "NotificationActivity",
            R.id.btn_profile to "SettingsActivity")
        // startedClass consumes each click's intent, so the loop checks exactly one target per
        // click.
        for ((id, screen) in targets) {
            click(id)
            assertEquals(screen, startedClass())
        }
    }

    @Test
    fun theBellCountsTheShippedNoticesUntilTheyAreOpened() {
        assertEquals("2", text(R.id.tv_notification_badge))
        click(R.id.btn_notification)
        // The notification screen is run through its whole lifecycle, then the home screen is
        // paused and resumed so it refreshes the badge. A new home screen must hide the badge too,
        // so the opened state outlives one instance.
        Robolectric.buildActivity(NotificationActivity::class.java, started()).setup().pause().stop().destroy()
        controller.pause().resume()
        assertEquals(View.GONE, view<View>(R.id.tv_notification_badge).visibility)
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, next.findViewById<View>(R.id.tv_notification_badge).visibility)
    }

    @Test
    fun theBatteryDialogAsksOnceAndBackTwiceExits() {
        val first = activity // the first start asks
        // The negative answer must still store should_ask_battery_opt as false in battery_prefs.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(app.getSharedPreferences("battery_prefs", Context.MODE_PRIVATE).getBoolean("should_ask_battery_opt", true))
        // Clearing the shadow's dialog record means a null latest dialog proves the second start
        // showed none.
        ShadowDialog.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(ShadowDialog.getLatestDialog())

        // One back press only arms the exit, and the second one finishes the activity.
        first.onBackPressed()
        assertFalse(first.isFinishing)
        first.onBackPressed()
        assertTrue(first.isFinishing)
    }
}
