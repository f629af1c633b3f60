/*
 * Shows a searchable list of currency rate rows, each with a favorite star. The adapter holds the
 * full list and a filtered view of it, and every bind reads from that view. The favorites set is
 * passed in and changed in place when a star is tapped, so whoever holds it sees the change. After
 * each tap the callback runs and the row is redrawn.
 */
package com.quanevo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class AllRatesAdapter(
    private val originalList: List<RateRowItem>,
    private val favoriteCurrencies: MutableSet<String>, // Bilgiyi paylaşıyoruz
    private val onFavoriteToggled: () -> Unit
) : RecyclerView.Adapter<AllRatesAdapter.ViewHolder>() {

    /**
     * Starts as a copy of the full list, so every row shows before any search.
     */
    private var displayList: List<RateRowItem> = originalList.toList()

    fun filter(query: String) {
        val term = query.trim()
        // A blank or whitespace-only query brings back the full list. Otherwise a row matches when
        // its code or name contains the term in any case, so "us" matches "USD".
        displayList = if (term.isEmpty()) {
            originalList
        } else {
            originalList.filter {
                it.code.contains(term, ignoreCase = true) || it.name.contains(term, ignoreCase = true)
            }
        }
        // Refreshes the whole list because the row count and order can change in any way.
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvFlag: TextView = itemView.findViewById(R.id.tv_row_flag)
        val tvCode: TextView = itemView.findViewById(R.id.tv_row_code)
        val tvName: TextView = itemView.findViewById(R.id.tv_row_name)
        val tvRate: TextView = itemView.findViewById(R.id.tv_row_rate)
        val btnStar: ImageView = itemView.findViewById(R.id.btn_row_star)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_all_rates_row, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = displayList[position]
        holder.tvFlag.text = item.flag
        holder.tvCode.text = item.code
        holder.tvName.text = item.name

        // Zero or negative rates show "--". Other rates use the US locale, so the decimal sign is
        // a dot and 1.23456 becomes "1.2346".
        if (item.rateValue > 0.0) {
            holder.tvRate.text = String.format(Locale.US, "%.4f", item.rateValue)
        } else {
            holder.tvRate.text = "--"
        }

        // Yıldız ikonunu duruma göre çiz
        val isFav = favoriteCurrencies.contains(item.code)
        if (isFav) {
            holder.btnStar.setImageResource(R.drawable.ic_currency_star_filled)
        } else {
            holder.btnStar.setImageResource(R.drawable.ic_currency_star_outline)
        }

        // Yıldıza tıklandığında
        holder.btnStar.setOnClickListener {
            // Reads the set at tap time rather than the isFav value captured at bind, so repeated
            // taps flip the state each time.
            if (favoriteCurrencies.contains(item.code)) {
                favoriteCurrencies.remove(item.code)
            } else {
                favoriteCurrencies.add(item.code)
            }
            onFavoriteToggled() // Dinleyiciyi haberdar et
            // Rebinding the row redraws its star from the updated set.
            notifyItemChanged(position) // Satırı tazele
        }
    }

    override fun getItemCount(): Int = displayList.size
}
