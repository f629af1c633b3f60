/*
 * Keeps the cities list, which backs WorldClockAdapter, in step with the saved comma-joined zone
 * ids. loadCities fills the list once in onCreate. Each dialog edit changes the list and calls
 * saveCities, which writes the ids and refreshes the adapter. A main-thread Handler reposts
 * tickRunnable every second between onResume and onPause, so the clocks tick only while the screen
 * is in front.
 */
package com.quanevo

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout

/**
 * The world clock opened by the digital clock's "Manage timezone": the chosen cities with their
 * live time, date and offset, one row each through WorldClockAdapter. Cities are added from and
 * removed through a list dialog, and the choice is kept in "world_clock_prefs" as zone ids.
 */
class WorldClockActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var appBarLayout: AppBarLayout
    /**
     * Typed as View, so any clickable view in the layout can serve as these buttons.
     */
    private lateinit var btnAddCity: View
    private lateinit var btnRemoveCity: View
    private lateinit var rvWorldClocks: RecyclerView

    /**
     * The only cities that can be shown or added; a saved id must match one of these timezoneId
     * values exactly to be loaded.
     */
    private val availableCities = listOf(
        WorldCityInfo("Dhaka", "Bangladesh", "Asia/Dhaka"),
        WorldCityInfo("London", "United Kingdom", "Europe/London"),
        WorldCityInfo("New York", "United States", "America/New_York"),
        WorldCityInfo("Tokyo", "Japan", "Asia/Tokyo"),
        WorldCityInfo("Paris", "France", "Europe/Paris"),
        WorldCityInfo("Sydney", "Australia", "Australia/Sydney"),
        WorldCityInfo("Moscow", "Russia", "Europe/Moscow"),
        WorldCityInfo("New Delhi", "India", "Asia/Kolkata"),
        WorldCityInfo("Cairo", "Egypt", "Africa/Cairo"),
        WorldCityInfo("Dubai", "United Arab Emirates", "Asia/Dubai"),
        WorldCityInfo("Singapore", "Singapore", "Asia/Singapore")
    )

    /**
     * The order here is the order that is saved and shown; the remove dialog's index relies on
     * listing it in this same order.
     */
    private val cities = mutableListOf<WorldCityInfo>()
    private val adapter = WorldClockAdapter(cities)

    /**
     * Bound to the main looper, so tickRunnable runs on the UI thread, where the adapter can be
     * notified.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The adapter reads the time only when a row binds, so every row is rebound once a second.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            adapter.notifyDataSetChanged()
            // Reposts itself, so the single post in onResume starts a loop that only
            // removeCallbacks in onPause ends.
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_world_clock)

        btnBack = findViewById(R.id.btn_back)
        appBarLayout = findViewById(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        btnAddCity = findViewById(R.id.btn_add_city)
        btnRemoveCity = findViewById(R.id.btn_remove_city)
        rvWorldClocks = findViewById(R.id.rv_world_clocks)
        rvWorldClocks.layoutManager = LinearLayoutManager(this)
        rvWorldClocks.adapter = adapter

        loadCities()

        btnBack.setOnClickListener { finish() }
        btnAddCity.setOnClickListener { showAddCityDialog() }
        btnRemoveCity.setOnClickListener { showRemoveCityDialog() }
    }

    /**
     * With nothing saved yet the list starts with the analog clock's four cities. Ids no longer
     * in availableCities are skipped.
     */
    private fun loadCities() {
        val prefs = getSharedPreferences("world_clock_prefs", Context.MODE_PRIVATE)
        // A saved empty string splits into one empty id that matches no city, so a list emptied by
        // the user stays empty instead of returning to the defaults.
        val ids = prefs.getString("city_zone_ids", null)?.split(",")
            ?: listOf("Asia/Dhaka", "Europe/London", "America/New_York", "Asia/Tokyo")
        cities.clear()
        // Saved order is kept, and a duplicated id would add a row for each copy.
        ids.mapNotNullTo(cities) { id -> availableCities.firstOrNull { it.timezoneId == id } }
        adapter.notifyDataSetChanged()
    }

    private fun saveCities() {
        // Ids are joined with commas; no zone id in availableCities contains a comma, so the split
        // in loadCities gets them back unchanged.
        getSharedPreferences("world_clock_prefs", Context.MODE_PRIVATE).edit()
            .putString("city_zone_ids", cities.joinToString(",") { it.timezoneId })
            .apply()
        adapter.notifyDataSetChanged()
    }

    private fun showAddCityDialog() {
        // A zone already listed is not offered again.
        val addable = availableCities.filter { avail -> cities.none { it.timezoneId == avail.timezoneId } }
        if (addable.isEmpty()) {
            Toast.makeText(this, "All available cities are already added!", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Add City")
            .setItems(addable.map { "${it.name}, ${it.country}" }.toTypedArray()) { _, which ->
                cities.add(addable[which])
                saveCities()
                Toast.makeText(this, "${addable[which].name} added", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showRemoveCityDialog() {
        if (cities.isEmpty()) {
            Toast.makeText(this, "No cities to remove", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Remove City")
            .setItems(cities.map { "${it.name}, ${it.country}" }.toTypedArray()) { _, which ->
                val removed = cities.removeAt(which)
                saveCities()
                Toast.makeText(this, "${removed.name} removed", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Posting at once shows the current time without waiting a second.
        handler.post(tickRunnable)
    }

    override fun onPause() {
        super.onPause()
        // Stopping here means the runnable does not keep rebinding a hidden list or keep the
        // activity referenced through the handler.
        handler.removeCallbacks(tickRunnable)
    }
}
