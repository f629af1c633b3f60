/*
 * Binds each StorageHistoryItem to a row showing its freed total and run time, and passes the
 * tapped row's item to onDeleteClick. Row count and contents are read from the given list whenever
 * RecyclerView asks.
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

/**
 * Rows of the storage cleanup history. Reads items by reference; the caller notifies it after
 * changing the list.
 */
class StorageHistoryAdapter(
    private val items: List<StorageHistoryItem>,
    private val onDeleteClick: (StorageHistoryItem) -> Unit
) : RecyclerView.Adapter<StorageHistoryAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvFreed: TextView = view.findViewById(R.id.tv_storage_history_freed)
        val tvDate: TextView = view.findViewById(R.id.tv_storage_history_date)
        val btnDelete: ImageButton = view.findViewById(R.id.btn_storage_history_delete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_storage_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tvFreed.text = "Freed ${formatBytes(item.totalFreedBytes)}"
        // A new formatter is made on each bind; Locale.US keeps English day and month names and
        // the AM/PM marker whatever the device language.
        holder.tvDate.text = SimpleDateFormat("EEEE, MMM d, yyyy - hh:mm a", Locale.US).format(Date(item.timestamp))
        // The listener captures the item, not the position, so the callback gets the entry this
        // row was bound with.
        holder.btnDelete.setOnClickListener { onDeleteClick(item) }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Binary units, checked largest first: 1536 bytes gives "1.5 KB" and 5242880 gives "5.0 MB",
     * while zero or a negative count falls through to "0.0 MB".
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1024L * 1024L * 1024L -> String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0))
        bytes >= 1024L * 1024L -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
        bytes > 0L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> "0.0 MB"
    }
}
