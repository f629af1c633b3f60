/*
 * Binds each SpeakerHistoryItem to one row showing its mode, its swept frequency range and a
 * formatted date. Delete taps are forwarded to the owner's callback. The adapter keeps the list
 * reference it was given, so the owner edits that list and then notifies the adapter.
 */
package com.quanevo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SpeakerHistoryAdapter(
    private val items: List<SpeakerHistoryItem>,
    private val onDeleteClick: (SpeakerHistoryItem) -> Unit
) : RecyclerView.Adapter<SpeakerHistoryAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvMode: TextView = view.findViewById(R.id.tv_history_mode)
        val tvFreq: TextView = view.findViewById(R.id.tv_history_freq)
        val tvDate: TextView = view.findViewById(R.id.tv_history_date)
        val btnDelete: ImageButton = view.findViewById(R.id.btn_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_speaker_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        holder.tvMode.text = "${item.modeName} Mode"
        holder.tvFreq.text = "Swept: ${item.frequencyRange}"

        // Formats the date in the device's default time zone with US English names: full weekday,
        // short month, day and year, then 12-hour time with AM/PM.
        val sdf = SimpleDateFormat("EEEE, MMM d, yyyy - hh:mm a", Locale.US)
        holder.tvDate.text = sdf.format(Date(item.timestamp))

        // The listener captures the item bound at this position, and rebinding replaces it.
        holder.btnDelete.setOnClickListener {
            onDeleteClick(item)
        }
    }

    override fun getItemCount(): Int = items.size
}
