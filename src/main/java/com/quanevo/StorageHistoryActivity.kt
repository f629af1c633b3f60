/*
 * Shows past cleanup records in a list and lets the user delete one entry or clear them all. Each
 * change is written to StorageHistoryManager first. Then loadHistoryData refills historyList,
 * which the adapter shares, and switches between the list and the empty view. The adapter must
 * exist before the first reload, since loadHistoryData notifies it.
 */
package com.quanevo

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class StorageHistoryActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var btnClearAll: TextView
    private lateinit var rvHistory: RecyclerView
    private lateinit var layoutEmpty: View
    private lateinit var adapter: StorageHistoryAdapter

    /**
     * Refilled in place by loadHistoryData; this same list object is passed to the adapter.
     */
    private val historyList = mutableListOf<StorageHistoryItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage_history)

        val appBarLayout = findViewById<com.google.android.material.appbar.AppBarLayout>(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        
        // On API 30 and newer the light-status-bar appearance is cleared through the insets
        // controller. The older flag below is cleared on every version as well, so the status bar
        // icons are drawn light.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        }
        val flags = window.decorView.systemUiVisibility
        window.decorView.systemUiVisibility = flags and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        btnBack = findViewById(R.id.btn_history_back)
        btnClearAll = findViewById(R.id.btn_clear_all_history)
        rvHistory = findViewById(R.id.rv_storage_history)
        layoutEmpty = findViewById(R.id.layout_empty_history)

        btnBack.setOnClickListener {
            finish()
        }

        btnClearAll.setOnClickListener {
            if (historyList.isEmpty()) {
                Toast.makeText(this, "No history to clear", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showClearAllConfirmationDialog()
        }

        // Each entry is deleted by its timestamp, and the whole list is then reloaded from storage
        // rather than only that row being removed.
        adapter = StorageHistoryAdapter(historyList) { item ->
            StorageHistoryManager.deleteHistoryItem(this, item.timestamp)
            loadHistoryData()
            Toast.makeText(this, "Entry deleted", Toast.LENGTH_SHORT).show()
        }

        rvHistory.layoutManager = LinearLayoutManager(this)
        rvHistory.adapter = adapter

        loadHistoryData()
    }

    private fun loadHistoryData() {
        historyList.clear()
        historyList.addAll(StorageHistoryManager.getHistory(this))
        // A full refresh is used because the list contents are replaced wholesale.
        adapter.notifyDataSetChanged()

        // An empty result hides the list and shows the placeholder; any entries do the reverse.
        if (historyList.isEmpty()) {
            rvHistory.visibility = View.GONE
            layoutEmpty.visibility = View.VISIBLE
        } else {
            rvHistory.visibility = View.VISIBLE
            layoutEmpty.visibility = View.GONE
        }
    }

    private fun showClearAllConfirmationDialog() {
        AlertDialog.Builder(this)
            .setTitle("Clear History")
            .setMessage("Are you sure you want to clear the entire cleanup history? This action cannot be undone.")
            .setPositiveButton("Clear All") { _, _ ->
                StorageHistoryManager.clearAllHistory(this)
                loadHistoryData()
                Toast.makeText(this, "History cleared successfully", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
