/*
 * Lists cities in a RecyclerView, each row showing name, country, local time, date and GMT offset.
 * ViewHolder caches the five text views of the inflated row, and onBindViewHolder formats the
 * current instant in the city's time zone. Times are read only when a row binds, so a shown clock
 * stays fixed until it is rebound.
 */
package com.quanevo

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class WorldClockAdapter(private val cities: List<WorldCityInfo>) : RecyclerView.Adapter<WorldClockAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCity: TextView = view.findViewById(R.id.tv_city_name)
        val tvCountry: TextView = view.findViewById(R.id.tv_country_name)
        val tvOffset: TextView = view.findViewById(R.id.tv_timezone_offset)
        val tvTime: TextView = view.findViewById(R.id.tv_city_time)
        val tvDate: TextView = view.findViewById(R.id.tv_city_date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_wc_city, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val city = cities[position]
        
        holder.tvCity.text = city.name
        holder.tvCountry.text = city.country

        // An unrecognized timezoneId makes getTimeZone return GMT, so the row shows GMT time
        // instead of failing.
        val timeZone = TimeZone.getTimeZone(city.timezoneId)
        val calendar = Calendar.getInstance(timeZone)
        
        // Time format: "hh:mm:ss a"
        val sdfTime = SimpleDateFormat("hh:mm:ss a", Locale.US)
        // The formatter gets the city's zone because calendar.time is an absolute instant that
        // would otherwise print in the device zone.
        sdfTime.timeZone = timeZone
        holder.tvTime.text = sdfTime.format(calendar.time)

        // Date format: "EEEE, MMM d"
        val sdfDate = SimpleDateFormat("EEEE, MMM d", Locale.US)
        sdfDate.timeZone = timeZone
        holder.tvDate.text = sdfDate.format(calendar.time)
        
        // Offset calculation logic
        val offsetInMillis = timeZone.getOffset(System.currentTimeMillis())
        // Example: +5:30 is 19800000 ms, giving hours 5 and minutes 30 (GMT+05:30); -3:30
        // truncates toward zero to hours -3, minutes 30 (GMT-03:30).
        val hours = offsetInMillis / (1000 * 60 * 60)
        val minutes = Math.abs((offsetInMillis / (1000 * 60)) % 60)
        val sign = if (hours >= 0) "+" else "-"
        val formattedOffset = String.format(Locale.US, "GMT%s%02d:%02d", sign, Math.abs(hours), minutes)
        holder.tvOffset.text = formattedOffset
    }

    override fun getItemCount() = cities.size
}
