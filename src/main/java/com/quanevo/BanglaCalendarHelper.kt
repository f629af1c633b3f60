package com.quanevo

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * Gregorian to Bangla (Bangabda) dates, on the same table as BanglaCalendarActivity's grid:
 * Boishakh 1 falls on 14 April, the first six months have 31 days, Falgun (index 10) has 29, or 30
 * when its February is in a leap year, and the other months 30.
 */
object BanglaCalendarHelper {

    data class BanglaDate(
        val day: Int,
        val month: String,
        val year: Int,
        val monthIndex: Int,
        val season: String
    )

    val banglaMonths = arrayOf(
        "বৈশাখ", "জ্যৈষ্ঠ", "আষাঢ়", "শ্রাবণ", "ভাদ্র", "আশ্বিন",
        "কার্তিক", "অগ্রহায়ণ", "পৌষ", "মাঘ", "ফাল্গুন", "চৈত্র"
    )

    // Two months to each season, in the order of getEnglishSeason in the activity.
    private val banglaSeasons = arrayOf("গ্রীষ্ম", "বর্ষা", "শরৎ", "হেমন্ত", "শীত", "বসন্ত")

    private const val BANGLA_DIGITS = "০১২৩৪৫৬৭৮৯"

    fun getBanglaDate(date: Calendar): BanglaDate {
        val gYear = date.get(Calendar.YEAR)
        val gMonth = date.get(Calendar.MONTH)
        val gDay = date.get(Calendar.DAY_OF_MONTH)
        // Days before 14 April still belong to the Bangla year that began the April before.
        val startYear = if (gMonth < Calendar.APRIL || (gMonth == Calendar.APRIL && gDay < 14)) gYear - 1 else gYear
        var days = (epochDay(gYear, gMonth, gDay) - epochDay(startYear, Calendar.APRIL, 14)).toInt()

        // Falgun's February is in the Gregorian year after the one Boishakh starts in.
        val febYear = startYear + 1
        val isLeap = febYear % 4 == 0 && (febYear % 100 != 0 || febYear % 400 == 0)
        var monthIndex = 0
        while (monthIndex < 11) {
            val length = when (monthIndex) {
                in 0..5 -> 31
                10 -> if (isLeap) 30 else 29
                else -> 30
            }
            if (days < length) break
            days -= length
            monthIndex++
        }
        return BanglaDate(days + 1, banglaMonths[monthIndex], startYear - 593, monthIndex, banglaSeasons[monthIndex / 2])
    }

    /**
     * Writes each ASCII digit as its Bangla digit, leaving any other character (a minus sign) as
     * it is. 1433 gives "১৪৩৩".
     */
    fun toBanglaNumber(number: Int): String =
        number.toString().map { if (it in '0'..'9') BANGLA_DIGITS[it - '0'] else it }.joinToString("")

    private fun epochDay(year: Int, month: Int, day: Int): Long {
        val cal = GregorianCalendar(TimeZone.getTimeZone("UTC"))
        cal.clear()
        cal.set(year, month, day)
        return cal.timeInMillis / 86_400_000L
    }
}
