/*
 * Shows saved speaker cleaning logs with per-item delete, a clear-all action and footer
 * navigation. onCreate wires the views, listeners and window styling, then builds the adapter over
 * historyList and loads the data. Every change goes to SpeakerHistoryManager first.
 * loadHistoryData then re-reads storage into the same historyList and toggles the empty state.
 */
package com.quanevo

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout

class SpeakerHistoryActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var btnClearAll: TextView
    private lateinit var rvHistory: RecyclerView
    private lateinit var layoutEmpty: View
    private lateinit var btnFooterCleaner: View
    private lateinit var btnFooterTest: View
    private lateinit var btnFooterHistory: View
    private lateinit var btnFooterSettings: View

    private lateinit var adapter: SpeakerHistoryAdapter
    private val historyList = mutableListOf<SpeakerHistoryItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speaker_history)

        initViews()
        setupListeners()
        setupStatusBar()
        setupFooterInsets()

        // The adapter must exist before the first loadHistoryData call. Deletion goes by
        // timestamp, so every stored entry sharing that timestamp is removed, and the list is then
        // reloaded from storage.
        adapter = SpeakerHistoryAdapter(this.historyList) { item ->
            SpeakerHistoryManager.deleteHistoryItem(this, item.timestamp)
            loadHistoryData()
            Toast.makeText(this, "Item deleted", Toast.LENGTH_SHORT).show()
        }

        rvHistory.layoutManager = LinearLayoutManager(this)
        rvHistory.adapter = adapter

        loadHistoryData()
    }

    private fun initViews() {
        val appBarLayout = findViewById<AppBarLayout>(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)

        btnBack = findViewById(R.id.btn_back)
        btnClearAll = findViewById(R.id.btn_clear_all)
        rvHistory = findViewById(R.id.rv_speaker_history)
        layoutEmpty = findViewById(R.id.layout_empty_history)

        btnFooterCleaner = findViewById(R.id.btn_footer_cleaner)
        btnFooterTest = findViewById(R.id.btn_footer_test)
        btnFooterHistory = findViewById(R.id.btn_footer_history)
        btnFooterSettings = findViewById(R.id.btn_footer_settings)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        // historyList mirrors storage after each load, so an empty list skips the confirmation
        // dialog.
        btnClearAll.setOnClickListener {
            if (historyList.isEmpty()) {
                Toast.makeText(this, "No history to clear", Toast.LENGTH_SHORT).show()
            } else {
                showClearAllConfirmationDialog()
            }
        }

        // Footer Actions
        btnFooterCleaner.setOnClickListener { navigateToActivity(SpeakerCleanerActivity::class.java) }
        btnFooterTest.setOnClickListener { navigateToActivity(SpeakerTestActivity::class.java) }
        btnFooterSettings.setOnClickListener { navigateToActivity(SpeakerSettingsActivity::class.java) }
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running instance of the target to the front
     * instead of starting another copy.
     */
    private fun navigateToActivity(activityClass: Class<*>) {
        val intent = Intent(this, activityClass)
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(intent)
    }

    /**
     * historyList is refilled in place because the adapter holds this same list object. Afterwards
     * exactly one of the RecyclerView and the empty layout is visible.
     */
    private fun loadHistoryData() {
        historyList.clear()
        historyList.addAll(SpeakerHistoryManager.getHistory(this))
        adapter.notifyDataSetChanged()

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
            .setMessage("Are you sure you want to clear all speaker cleaning logs? This cannot be undone.")
            .setPositiveButton("Clear All") { _, _ ->
                SpeakerHistoryManager.clearAllHistory(this)
                loadHistoryData()
                Toast.makeText(this, "Logs cleared successfully", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun setupStatusBar() {
        // Lets content draw behind the status bar and clears the light-status-bar bit, so the
        // status bar icons stay light.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        ) and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // On API 30 and above, a value of 0 under the APPEARANCE_LIGHT_STATUS_BARS mask turns
        // light-status-bar styling off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        // 0 as an ARGB color is fully transparent, so whatever is drawn beneath the bar shows
        // through.
        window.statusBarColor = 0
    }

    private fun setupFooterInsets() {
        // If either id is missing from the layout, no inset handling is installed.
        val rootView = findViewById<View>(R.id.speaker_history_root) ?: return
        val footer = findViewById<View>(R.id.layout_footer) ?: return

        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Assumes MarginLayoutParams. The bottom margin tracks the system bar inset, so a 48
            // px navigation bar gives a 48 px margin.
            val params = footer.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = systemBars.bottom
            footer.layoutParams = params
            // The insets are returned unconsumed so that child views still receive them.
            insets
        }
    }
}
