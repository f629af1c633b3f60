/*
 * Shows the top 2048 scores from the Firebase Realtime Database node "leaderboard_2048". onCreate
 * sets up the system bars, binds the views, wires the back button and an empty adapter, and then
 * starts the fetch. The fetch reuses the current Firebase user, or signs in anonymously first, and
 * then reads the 50 highest entries by score once. It reverses the results into descending order
 * in leaderboardList. The first three entries fill the podium views, and the rest go to the
 * adapter, whose row ranks start at 4. A failed sign-in, a cancelled read or an empty result hides
 * the spinner and shows the empty state.
 */
package com.quanevo

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.text.NumberFormat
import java.util.ArrayList
import java.util.Locale

class Leaderboard2048Activity : AppCompatActivity() {

    private lateinit var appBarLayout: AppBarLayout
    private lateinit var btnBack: ImageButton
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutEmptyState: LinearLayout
    private lateinit var layoutPodium: LinearLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvPodium1Name: TextView
    private lateinit var tvPodium1Score: TextView
    private lateinit var tvPodium2Name: TextView
    private lateinit var tvPodium2Score: TextView
    private lateinit var tvPodium3Name: TextView
    private lateinit var tvPodium3Score: TextView

    private lateinit var adapter: LeaderboardAdapter
    /**
     * Cleared and refilled by each read, then read by index in displayLeaderboard. The adapter
     * receives a subList view backed by this list, so the list must not change structurally while
     * the adapter shows it.
     */
    private val leaderboardList = ArrayList<LeaderboardEntry>()

    /**
     * Every field has a default, which gives a no-argument constructor so getValue can map child
     * nodes. Fields missing from a node keep these defaults.
     */
    data class LeaderboardEntry(
        val name: String = "",
        val score: Int = 0,
        val timestamp: Long = 0
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeImmersive()
        setContentView(R.layout.activity_leaderboard_2048)

        // Order matters: views must be bound before listeners and the adapter use them. The
        // adapter must exist before the fetch, because displayLeaderboard calls
        // adapter.updateData.
        initViews()
        setupListeners()
        setupRecyclerView()
        fetchLeaderboardData()
    }

    private fun initViews() {
        appBarLayout = findViewById(R.id.appbar_layout)
        // Pads the app bar for the status bar, because makeImmersive lays content out under the
        // system bars.
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)
        btnBack = findViewById(R.id.btn_back)
        progressBar = findViewById(R.id.progress_bar)
        layoutEmptyState = findViewById(R.id.layout_empty_state)
        layoutPodium = findViewById(R.id.layout_podium)
        recyclerView = findViewById(R.id.leaderboard_recycler_view)
        tvPodium1Name = findViewById(R.id.tv_podium1_name)
        tvPodium1Score = findViewById(R.id.tv_podium1_score)
        tvPodium2Name = findViewById(R.id.tv_podium2_name)
        tvPodium2Score = findViewById(R.id.tv_podium2_score)
        tvPodium3Name = findViewById(R.id.tv_podium3_name)
        tvPodium3Score = findViewById(R.id.tv_podium3_score)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        // Starts empty and is filled only by displayLeaderboard when there are more than three
        // entries.
        adapter = LeaderboardAdapter(emptyList())
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun fetchLeaderboardData() {
        // Resets to a loading state with only the spinner visible until a callback picks the
        // results or the empty state.
        progressBar.visibility = View.VISIBLE
        layoutEmptyState.visibility = View.GONE
        layoutPodium.visibility = View.GONE
        recyclerView.visibility = View.GONE

        val auth = FirebaseAuth.getInstance()
        // An existing user is reused; otherwise the read waits until an anonymous sign-in
        // succeeds.
        if (auth.currentUser != null) {
            loadFromDatabase()
        } else {
            auth.signInAnonymously()
                .addOnSuccessListener {
                    loadFromDatabase()
                }
                .addOnFailureListener {
                    progressBar.visibility = View.GONE
                    layoutEmptyState.visibility = View.VISIBLE
                }
        }
    }

    private fun loadFromDatabase() {
        val databaseRef = FirebaseDatabase.getInstance().getReference("leaderboard_2048")
        // orderByChild plus limitToLast(50) returns the 50 highest scores in ascending order. The
        // single-value listener reads once and does not keep listening for changes.
        databaseRef.orderByChild("score").limitToLast(50).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                leaderboardList.clear()
                for (child in snapshot.children) {
                    val entry = child.getValue(LeaderboardEntry::class.java)
                    // Children that map to null are skipped rather than added as blank rows.
                    entry?.let { leaderboardList.add(it) }
                }
                // Example: scores arriving as 120, 300, 900 become 900, 300, 120, so index 0 is
                // rank 1.
                leaderboardList.reverse() // Firebase orders ascending

                // The spinner is hidden before either outcome is shown, so the loading and result
                // states never overlap.
                progressBar.visibility = View.GONE
                if (leaderboardList.isEmpty()) {
                    layoutEmptyState.visibility = View.VISIBLE
                } else {
                    displayLeaderboard()
                }
            }

            override fun onCancelled(error: DatabaseError) {
                progressBar.visibility = View.GONE
                layoutEmptyState.visibility = View.VISIBLE
            }
        })
    }

    private fun displayLeaderboard() {
        // Locale.US fixes the grouping regardless of device locale, so 12345 shows as "12,345".
        val formatter = NumberFormat.getNumberInstance(Locale.US)

        // Populate Podium
        if (leaderboardList.size >= 1) {
            // Callers reach this method only with a non-empty list, so the first podium slot is
            // always filled and the podium becomes visible here.
            val p1 = leaderboardList[0]
            tvPodium1Name.text = p1.name
            tvPodium1Score.text = formatter.format(p1.score)
            layoutPodium.visibility = View.VISIBLE
        }
        if (leaderboardList.size >= 2) {
            val p2 = leaderboardList[1]
            tvPodium2Name.text = p2.name
            tvPodium2Score.text = formatter.format(p2.score)
            tvPodium2Name.visibility = View.VISIBLE
            tvPodium2Score.visibility = View.VISIBLE
        } else {
            // With fewer than two entries, the second and third slots show dashes instead of being
            // left blank.
            tvPodium2Name.text = "-"
            tvPodium2Score.text = "-"
        }
        if (leaderboardList.size >= 3) {
            val p3 = leaderboardList[2]
            tvPodium3Name.text = p3.name
            tvPodium3Score.text = formatter.format(p3.score)
            tvPodium3Name.visibility = View.VISIBLE
            tvPodium3Score.visibility = View.VISIBLE
        } else {
            tvPodium3Name.text = "-"
            tvPodium3Score.text = "-"
        }

        // Populate RecyclerView from index 3 onwards
        val listItems = if (leaderboardList.size > 3) {
            // Example: with 5 entries, subList(3, 5) holds ranks 4 and 5. With 3 or fewer, the
            // list stays hidden.
            leaderboardList.subList(3, leaderboardList.size)
        } else {
            emptyList()
        }

        if (listItems.isNotEmpty()) {
            adapter.updateData(listItems)
            recyclerView.visibility = View.VISIBLE
        }
    }

    private class LeaderboardAdapter(private var items: List<LeaderboardEntry>) : RecyclerView.Adapter<LeaderboardAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvRank: TextView = view.findViewById(R.id.tv_rank)
            val tvName: TextView = view.findViewById(R.id.tv_name)
            val tvScore: TextView = view.findViewById(R.id.tv_score)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_leaderboard_row, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val entry = items[position]
            holder.tvRank.text = (position + 4).toString() // Since position 0 of items builds from overall list index 3 (Rank 4)
            holder.tvName.text = entry.name
            // Uses the same Locale.US grouping as the podium scores, but builds a new formatter
            // for each bind.
            holder.tvScore.text = NumberFormat.getNumberInstance(Locale.US).format(entry.score)
        }

        override fun getItemCount(): Int = items.size

        fun updateData(newItems: List<LeaderboardEntry>) {
            items = newItems
            // The whole list is replaced, so every visible row is rebound.
            notifyDataSetChanged()
        }
    }

    private fun makeImmersive() {
        // Reads the stored theme, defaulting to light mode when no preference is saved.
        val isDarkModeEnabled = getSharedPreferences("theme_prefs", MODE_PRIVATE).getBoolean("dark_mode", false)
        var flags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        if (!isDarkModeEnabled) {
            // In light mode, these flags switch the bar icons to dark. The navigation-bar flag is
            // only applied on API 26 and above.
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }
        window.decorView.systemUiVisibility = flags
        window.statusBarColor = Color.TRANSPARENT
        // On API 30 and above, the same light-status-bar appearance is set through the insets
        // controller. The mask limits the change to that one flag, and passing 0 clears it in dark
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController
            controller?.setSystemBarsAppearance(
                if (isDarkModeEnabled) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        window.navigationBarColor = Color.TRANSPARENT
    }
}
