/*
 * Shows the stored scan history as a list, newest first, with an empty-state panel when there is
 * none. onCreate inflates the layout, binds the views, attaches listeners and then loads the list;
 * this order matters because the listeners and the loader use the lateinit views. Each change,
 * whether clearing all or deleting one row, goes through QrHistoryManager and then reloads the
 * whole list, which builds a fresh adapter. Tapping a row opens QrResultActivity with its content,
 * and the copy button puts that content on the clipboard.
 */
package com.quanevo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout

class QrHistoryActivity : AppCompatActivity() {

    private lateinit var rvHistory: RecyclerView
    private lateinit var layoutEmptyState: View
    private lateinit var btnBack: ImageButton
    private lateinit var btnClearAll: ImageButton
    /**
     * Replaced with a new adapter on every non-empty load; stays null while the history is empty.
     */
    private var adapter: HistoryAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_history)

        initViews()
        setupListeners()
        loadHistoryList()
    }

    private fun initViews() {
        val appBarLayout = findViewById<AppBarLayout>(R.id.appbar_layout)

        // Pad the header below the status bar and apply its background
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)

        // Transparent status bar with light icons
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Passing 0 as the value with the light-status-bar mask clears that flag, so the icons
            // draw light over the header.
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // Clears the same light-icon flag through the older visibility bits, which covers versions
        // below API 30 where the block above is skipped.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        rvHistory = findViewById(R.id.rv_history)
        layoutEmptyState = findViewById(R.id.layout_empty_state)
        btnBack = findViewById(R.id.btn_back)
        btnClearAll = findViewById(R.id.btn_clear_all)

        rvHistory.layoutManager = LinearLayoutManager(this)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        btnClearAll.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Clear History")
                .setMessage("Are you sure you want to delete all QR code scan history?")
                .setPositiveButton("Clear All") { _, _ ->
                    QrHistoryManager.clearHistory(this)
                    // After the clear, the reload finds no items and switches to the empty state,
                    // hiding this button.
                    loadHistoryList()
                    Toast.makeText(this, "History cleared", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    /**
     * Reads the store fresh each time and toggles the list, empty panel and clear button together;
     * the clear button is hidden when there is nothing to clear.
     */
    private fun loadHistoryList() {
        val items = QrHistoryManager.getHistory(this)
        if (items.isEmpty()) {
            rvHistory.visibility = View.GONE
            layoutEmptyState.visibility = View.VISIBLE
            btnClearAll.visibility = View.GONE
        } else {
            rvHistory.visibility = View.VISIBLE
            layoutEmptyState.visibility = View.GONE
            btnClearAll.visibility = View.VISIBLE

            // A new adapter over the fresh snapshot replaces the old one, so the list is rebound
            // rather than updated in place.
            adapter = HistoryAdapter(items)
            rvHistory.adapter = adapter
        }
    }

    /**
     * Binds over a fixed snapshot of items; the list is never changed, only swapped out by
     * loadHistoryList.
     */
    private inner class HistoryAdapter(private val items: List<QrHistoryItem>) :
        RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivTypeIcon: ImageView = view.findViewById(R.id.iv_item_type_icon)
            val tvContent: TextView = view.findViewById(R.id.tv_item_content)
            val tvTime: TextView = view.findViewById(R.id.tv_item_time)
            val btnCopy: ImageButton = view.findViewById(R.id.btn_item_copy)
            val btnDelete: ImageButton = view.findViewById(R.id.btn_item_delete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_qr_history, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The listeners below capture this item, so copy, delete and open act on the entry
            // bound to this row.
            val item = items[position]

            holder.tvContent.text = item.content

            // Format relative time like "Just now", "2 hours ago", "Yesterday"
            val relativeTime = DateUtils.getRelativeTimeSpanString(
                item.timestamp,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS
            )

            // Combined with the relative time, a URL entry reads like "5 minutes ago · Website";
            // MINUTE_IN_MILLIS above makes minutes the finest unit shown.
            val typeStr = if (item.isUrl) "Website" else "Text"
            holder.tvTime.text = "$relativeTime · $typeStr"

            // Icon and styling depending on type
            if (item.isUrl) {
                holder.ivTypeIcon.setImageResource(R.drawable.search)
                holder.ivTypeIcon.imageTintList = ColorStateList.valueOf(Color.parseColor("#2196F3"))
            } else {
                holder.ivTypeIcon.setImageResource(R.drawable.ic_text)
                holder.ivTypeIcon.imageTintList = ColorStateList.valueOf(Color.parseColor("#10B981"))
            }

            // Item click: Navigate to result details page
            holder.itemView.setOnClickListener {
                // Passes only the scanned text, under the EXTRA_SCAN_RESULT key.
                val intent = Intent(this@QrHistoryActivity, QrResultActivity::class.java)
                intent.putExtra("EXTRA_SCAN_RESULT", item.content)
                startActivity(intent)
            }

            // Quick copy to clipboard
            holder.btnCopy.setOnClickListener {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Scanned Result", item.content)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this@QrHistoryActivity, "Copied to clipboard", Toast.LENGTH_SHORT).show()
            }

            // Delete item and reload the list
            holder.btnDelete.setOnClickListener {
                // Removes by id rather than by position, then reloads so the rows and the empty
                // state match the store.
                QrHistoryManager.deleteHistoryItem(this@QrHistoryActivity, item.id)
                loadHistoryList()
                Toast.makeText(this@QrHistoryActivity, "Item deleted", Toast.LENGTH_SHORT).show()
            }
        }

        override fun getItemCount(): Int = items.size
    }
}
