/*
 * Tests the currency converter against its built-in rate table: conversion and swap, the popular
 * strip, searching the rates list, and starring favourites. Each text or spinner change is
 * followed by draining the main looper, so watchers and selection listeners have run before the
 * screen is read. Favourites are checked both in SharedPreferences and by building the activity
 * again, which is why activity is a var.
 */
package com.quanevo

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CurrencyConverterActivityTest {

    /**
     * Replaced in the favourites test by a second activity that reads the saved favourites.
     */
    private var activity = start()

    private fun start() = Robolectric.buildActivity(CurrencyConverterActivity::class.java).setup().get()

    private fun type(id: Int, value: String) {
        activity.findViewById<EditText>(id).setText(value)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun select(id: Int, code: String) {
        val spinner = activity.findViewById<Spinner>(id)
        // Finds the spinner position whose item equals the code; first throws if the code is
        // missing.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == code })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun rows() = activity.findViewById<RecyclerView>(R.id.rv_all_rates).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun code(row: View) = row.findViewById<TextView>(R.id.tv_row_code).text.toString()

    @Test
    fun anAmountIsConvertedWithTheShippedRates() {
        type(R.id.et_amount, "100")
        select(R.id.spinner_from, "USD")
        select(R.id.spinner_to, "EUR")
        // The table gives 1 USD = 0.92 EUR.
        assertEquals("100.00 USD = 92.00 EUR", text(R.id.tv_result))
        select(R.id.spinner_to, "JPY")
        // 100 × 149.50 = 14,950.00, shown with grouping commas.
        assertEquals("100.00 USD = 14,950.00 JPY", text(R.id.tv_result))
        activity.findViewById<View>(R.id.btn_swap).performClick()
        // Swapping makes JPY the source: 100 / 149.5 ≈ 0.669, rounded to 0.67.
        assertEquals("100.00 JPY = 0.67 USD", text(R.id.tv_result))
    }

    @Test
    fun thePopularStripShowsEachCurrencysChange() {
        val strip = activity.findViewById<LinearLayout>(R.id.layout_popular)
        assertEquals(6, strip.childCount)
        // Each chip holds the code, an arrow for the direction of change and the percent, with the
        // name on a second line.
        assertEquals("EUR  ▼ 0.12%\nEuro", (strip.getChildAt(0) as TextView).text.toString())
        assertEquals("GBP  ▲ 0.08%\nBritish Pound", (strip.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun theRatesListIsSearchedAndStarredFavouritesAreKept() {
        assertEquals("All rates for 1 USD", text(R.id.tv_rates_base))
        // The list is quoted per 1 USD and holds 31 rows.
        assertEquals(31, rows().size)
        // The search matches currency names, so "yen" finds only JPY.
        type(R.id.et_search, "yen")
        val yen = rows().single()
        assertEquals("JPY", code(yen))
        // Rates in the list use four decimals.
        assertEquals("149.5000", yen.findViewById<TextView>(R.id.tv_row_rate).text.toString())
        yen.findViewById<View>(R.id.btn_row_star).performClick()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("currency_prefs", Context.MODE_PRIVATE)
        // The star writes the code into a string set under favorite_currencies.
        assertEquals(setOf("JPY"), prefs.getStringSet("favorite_currencies", null))
        // Opened again, the favourite leads the list.
        activity = start()
        // The application and its preferences persist for the whole test, so the new activity
        // reads the star saved above.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("JPY", code(rows().first()))
    }

    @Test
    fun anEmptyAmountAsksForOne() {
        type(R.id.et_amount, "")
        // An empty amount shows a prompt instead of a result.
        assertEquals("Enter an amount", text(R.id.tv_result))
    }
}
