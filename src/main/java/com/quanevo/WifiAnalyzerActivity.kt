/*
 * Shows the current WiFi connection as a signal ring, a detail list, a channel chart for either
 * the 2.4 or 5 GHz band, and a list of networks below the chart. Live values are read from
 * WifiManager and ConnectivityManager into the active* fields. Those fields are shared state, read
 * by the view binding, the chart builder and the share report. The chart and list combine the
 * connected network with four fixed sample networks per band, whose levels jitter randomly while a
 * refresh runs. Views must be bound before any query or redraw, because every view field is
 * lateinit. Every path that updates the connection state ends in bindSpecsUI, which then redraws
 * the chart.
 */
package com.quanevo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WifiAnalyzerActivity : AppCompatActivity() {

    /**
     * Preference file and key for the chosen theme id. onCreate reads it and applyThemeColors
     * writes it back.
     */
    companion object {
        private const val PREFS_NAME = "wifi_info_prefs"
        private const val KEY_THEME = "wifi_info_theme"
    }

    // UI References
    private lateinit var rootLayout: View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var btnBack: ImageButton
    private lateinit var tvToolbarTitle: TextView
    private lateinit var btnShare: ImageButton

    private lateinit var pbSignalRing: ProgressBar
    private lateinit var tvSignalPercent: TextView
    private lateinit var tvSignalDbm: TextView
    private lateinit var tvWifiSsidMain: TextView
    private lateinit var tvWifiStatusDesc: TextView
    private lateinit var btnWifiRefresh: MaterialButton

    // WiFi Field Details
    private lateinit var tvValSsid: TextView
    private lateinit var tvValBssid: TextView
    private lateinit var tvValFreqChannel: TextView
    private lateinit var tvValSpeed: TextView
    private lateinit var tvValIp: TextView
    private lateinit var tvValGateway: TextView
    private lateinit var tvValSubnet: TextView
    private lateinit var tvValDns: TextView

    // Spectrum Chart Elements
    private lateinit var layoutTabSelectors: LinearLayout
    private lateinit var tvTab24: TextView
    private lateinit var tvTab50: TextView
    private lateinit var wifiChannelChart: WifiChannelChartView
    private lateinit var ivTipIcon: ImageView
    private lateinit var tvTipDesc: TextView

    // Networks List Container
    private lateinit var layoutNetworksContainer: LinearLayout

    // State
    private lateinit var prefs: SharedPreferences
    /**
     * Theme id that selects the accent color. Ids 2 and 3 have their own colors, and any other
     * value, including the default 1, falls back to blue.
     */
    private var activeThemeId: Int = 1

    /**
     * Selects which band the chart and list show, and false means the 2.4 GHz page. Only
     * toggleBandMode assigns it, and bindSpecsUI calls that method to switch to 5 GHz for a 5 GHz
     * connection.
     */
    private var is5GhzSelected = false

    // Currently connected network specs
    private var activeSsid = "Disconnected"
    private var activeBssid = "--"
    /**
     * The -100 dBm default maps to 0% in calculateSignalPercentage. All of these defaults match
     * the values markAsDisconnected resets to.
     */
    private var activeRssi = -100
    private var activeSpeed = 0
    /**
     * Frequency in MHz. bindSpecsUI and updateSpectrumChart both treat 4900 and above as the 5 GHz
     * band.
     */
    private var activeFrequency = 0
    private var activeChannel = 0
    private var activeIp = "0.0.0.0"
    private var activeGateway = "0.0.0.0"
    private var activeDns = "0.0.0.0"
    private var activeSubnet = "255.255.255.0"

    /**
     * Preferences are loaded before the first query because the chart drawn from
     * refreshWifiDiagnostics already reads activeThemeId for its accent color. Views are bound
     * before both, since every later step writes to them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_analyzer)

        // 1. Transparent status bar with light status bar icons
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // Clearing the light-status-bar appearance makes the status icons light, so they stay
        // visible over the header. On API R and above the insets controller is cleared, and the
        // older systemUiVisibility flag is cleared on every level.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // 2. Load Preferences
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        activeThemeId = prefs.getInt(KEY_THEME, 1)

        // 3. Initialize Views
        initViews()
        setupListeners()

        // 4. Perform active diagnostic query
        refreshWifiDiagnostics()

        // 5. Apply theme colors
        applyThemeColors(activeThemeId)
    }

    /**
     * Looks up every view by id. It must run before any method that touches a lateinit view field,
     * or that access throws UninitializedPropertyAccessException.
     */
    private fun initViews() {
        rootLayout = findViewById(R.id.wifi_analyzer_root)
        appBarLayout = findViewById(R.id.appbar_layout)

        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)

        btnBack = findViewById(R.id.btn_back)
        tvToolbarTitle = findViewById(R.id.tv_toolbar_title)
        btnShare = findViewById(R.id.btn_share)

        pbSignalRing = findViewById(R.id.pb_signal_ring)
        tvSignalPercent = findViewById(R.id.tv_signal_percent)
        tvSignalDbm = findViewById(R.id.tv_signal_dbm)
        tvWifiSsidMain = findViewById(R.id.tv_wifi_ssid_main)
        tvWifiStatusDesc = findViewById(R.id.tv_wifi_status_desc)
        btnWifiRefresh = findViewById(R.id.btn_wifi_refresh)

        tvValSsid = findViewById(R.id.tv_val_ssid)
        tvValBssid = findViewById(R.id.tv_val_bssid)
        tvValFreqChannel = findViewById(R.id.tv_val_freq_channel)
        tvValSpeed = findViewById(R.id.tv_val_speed)
        tvValIp = findViewById(R.id.tv_val_ip)
        tvValGateway = findViewById(R.id.tv_val_gateway)
        tvValSubnet = findViewById(R.id.tv_val_subnet)
        tvValDns = findViewById(R.id.tv_val_dns)

        layoutTabSelectors = findViewById(R.id.layout_tab_selectors)
        tvTab24 = findViewById(R.id.tv_tab_24)
        tvTab50 = findViewById(R.id.tv_tab_50)
        wifiChannelChart = findViewById(R.id.wifi_channel_chart)
        ivTipIcon = findViewById(R.id.iv_tip_icon)
        tvTipDesc = findViewById(R.id.tv_tip_desc)

        layoutNetworksContainer = findViewById(R.id.layout_networks_container)
    }

    /**
     * Each tab passes the band it stands for. toggleBandMode ignores a tap on the tab that is
     * already selected.
     */
    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        btnShare.setOnClickListener {
            shareDiagnosticsReport()
        }

        btnWifiRefresh.setOnClickListener {
            triggerRefreshScan()
        }

        tvTab24.setOnClickListener {
            toggleBandMode(false)
        }

        tvTab50.setOnClickListener {
            toggleBandMode(true)
        }
    }

    /**
     * Switches the chart page, restyles the two tabs so the selected one has a white background
     * and bold dark text, replaces the tip text, and redraws. It returns at once when the
     * requested band is already selected. That early return is why bindSpecsUI redraws the chart
     * itself when no switch is needed.
     */
    private fun toggleBandMode(is5Ghz: Boolean) {
        if (is5GhzSelected == is5Ghz) return
        is5GhzSelected = is5Ghz

        getThemeAccentColor()

        // Update active tab UI state
        if (is5Ghz) {
            tvTab50.setBackgroundResource(android.R.color.white)
            tvTab50.setTextColor(Color.parseColor("#0F172A"))
            tvTab50.setTypeface(null, Typeface.BOLD)

            tvTab24.setBackgroundColor(Color.TRANSPARENT)
            tvTab24.setTextColor(Color.parseColor("#64748B"))
            tvTab24.setTypeface(null, Typeface.NORMAL)

            tvTipDesc.text = "5.0 GHz spectrum channels offer high bandwidth but lower wall penetration than 2.4 GHz."
        } else {
            tvTab24.setBackgroundResource(android.R.color.white)
            tvTab24.setTextColor(Color.parseColor("#0F172A"))
            tvTab24.setTypeface(null, Typeface.BOLD)

            tvTab50.setBackgroundColor(Color.TRANSPARENT)
            tvTab50.setTextColor(Color.parseColor("#64748B"))
            tvTab50.setTypeface(null, Typeface.NORMAL)

            tvTipDesc.text = getString(R.string.wifi_tip_overlap)
        }

        updateSpectrumChart()
    }

    /**
     * Reads the current connection into the active* fields and rebinds the UI. A network counts as
     * connected only when the active network has the WiFi transport. A missing system service, no
     * WiFi transport, null connection info or any exception all reset the fields through
     * markAsDisconnected.
     */
    private fun refreshWifiDiagnostics() {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val connManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        if (wifiManager == null || connManager == null) {
            markAsDisconnected()
            return
        }

        var isConnected = false
        val activeNetwork = connManager.activeNetwork
        val activeCaps = connManager.getNetworkCapabilities(activeNetwork)
        
        if (activeCaps != null && activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            isConnected = true
        }

        if (isConnected) {
            try {
                val wifiInfo = wifiManager.connectionInfo
                val dhcpInfo = wifiManager.dhcpInfo

                if (wifiInfo != null) {
                    // Form SSID
                    var rawSsid = wifiInfo.ssid ?: "Unknown SSID"
                    // SSIDs that decode as text arrive wrapped in double quotes, so "Home" becomes
                    // Home. An unquoted value is kept unchanged.
                    if (rawSsid.startsWith("\"") && rawSsid.endsWith("\"")) {
                        rawSsid = rawSsid.substring(1, rawSsid.length - 1)
                    }
                    // The placeholder reported when the SSID is not available to the app is shown
                    // as a generic name instead.
                    if (rawSsid == "<unknown ssid>") rawSsid = "Connected Network"
                    activeSsid = rawSsid

                    // A null BSSID falls back to an all-zero address, and the network still counts
                    // as connected.
                    activeBssid = wifiInfo.bssid ?: "00:00:00:00:00:00"
                    activeRssi = wifiInfo.rssi
                    activeSpeed = wifiInfo.linkSpeed
                    activeFrequency = wifiInfo.frequency
                    // The channel is derived from the frequency. For example, 2437 MHz gives
                    // channel 6 and 5745 MHz gives 149.
                    activeChannel = convertFreqToChannel(activeFrequency)

                    // Format network params
                    activeIp = formatIpAddress(dhcpInfo.ipAddress)
                    // The DhcpInfo values are packed ints, which formatIpAddress turns into dotted
                    // form.
                    activeGateway = formatIpAddress(dhcpInfo.gateway)
                    activeDns = formatIpAddress(dhcpInfo.dns1)
                    activeSubnet = formatIpAddress(dhcpInfo.netmask)
                    if (activeSubnet == "0.0.0.0" || activeSubnet == "0.255.255.255") {
                        activeSubnet = "255.255.255.0"
                    }

                    // Update hardware properties UI
                    bindSpecsUI()
                } else {
                    markAsDisconnected()
                }
            } catch (e: Exception) {
                // Any failure while reading connection or DHCP info resets every field. Values
                // already assigned earlier in the try block therefore do not remain on screen.
                e.printStackTrace()
                markAsDisconnected()
            }
        } else {
            markAsDisconnected()
        }
    }

    /**
     * Resets all active* fields to their starting values. The SSID "Disconnected" is the marker
     * that the binding, chart and report code test for. It ends with bindSpecsUI so the screen
     * follows the reset.
     */
    private fun markAsDisconnected() {
        activeSsid = "Disconnected"
        activeBssid = "--"
        activeRssi = -100
        activeSpeed = 0
        activeFrequency = 0
        activeChannel = 0
        activeIp = "0.0.0.0"
        activeGateway = "0.0.0.0"
        activeDns = "0.0.0.0"
        activeSubnet = "255.255.255.0"

        bindSpecsUI()
    }

    /**
     * Writes the active* fields to the views. When disconnected, every detail is blanked to "--"
     * and the ring is emptied. When connected, the signal percent, dBm and details are filled in.
     * The band label splits at 4900 MHz, so 2462 shows as 2.4 GHz and 5180 as 5 GHz.
     */
    private fun bindSpecsUI() {
        tvWifiSsidMain.text = activeSsid

        if (activeSsid == "Disconnected") {
            tvWifiStatusDesc.text = "Not connected to any network"
            tvSignalPercent.text = "0%"
            tvSignalDbm.text = "-- dBm"
            pbSignalRing.progress = 0

            tvValSsid.text = "--"
            tvValBssid.text = "--"
            tvValFreqChannel.text = "--"
            tvValSpeed.text = "--"
            tvValIp.text = "--"
            tvValGateway.text = "--"
            tvValSubnet.text = "--"
            tvValDns.text = "--"
        } else {
            tvWifiStatusDesc.text = getString(R.string.wifi_state_connected)

            // Calculate percentage
            val pct = calculateSignalPercentage(activeRssi)
            tvSignalPercent.text = "$pct%"
            tvSignalDbm.text = "$activeRssi dBm"
            pbSignalRing.progress = pct

            tvValSsid.text = activeSsid
            tvValBssid.text = activeBssid
            val bandLabel = if (activeFrequency >= 4900) "5 GHz" else "2.4 GHz"
            tvValFreqChannel.text = "$activeFrequency MHz ($bandLabel, CH $activeChannel)"
            tvValSpeed.text = getString(R.string.wifi_speed_unit, activeSpeed)
            tvValIp.text = activeIp
            tvValGateway.text = activeGateway
            tvValSubnet.text = activeSubnet
            tvValDns.text = activeDns
        }

        // If connected on 5 GHz, auto switch to the 5 GHz page to show the active band
        if (activeFrequency >= 4900 && activeSsid != "Disconnected" && !is5GhzSelected) {
            // For a 5 GHz connection while the 2.4 GHz page is showing, the page switches, and
            // toggleBandMode redraws the chart itself.
            toggleBandMode(true)
        } else {
            // Every other case redraws here. That includes a 5 GHz page that is already selected,
            // where toggleBandMode would return without drawing. Nothing here switches back to 2.4
            // GHz, so a disconnect keeps the current page.
            updateSpectrumChart()
        }
    }

    /**
     * Maps RSSI linearly from -100 dBm (0%) to -50 dBm (100%), at two percent per dB. For example,
     * -70 dBm gives 2 * 30 = 60. The early returns clamp values at or beyond either end.
     */
    private fun calculateSignalPercentage(rssi: Int): Int {
        if (rssi <= -100) return 0
        if (rssi >= -50) return 100
        return (2 * (rssi + 100)).coerceIn(0, 100)
    }

    /**
     * Maps a frequency in MHz to a channel number. 2.4 GHz channels step 5 MHz from 2407, so 2412
     * gives 1, and 2484 maps to channel 14. 5 GHz channels count from 34 at 5170, so 5180 gives
     * 36. Any other frequency, including 0 when disconnected, yields 0.
     */
    private fun convertFreqToChannel(freq: Int): Int {
        return when {
            freq == 2484 -> 14
            freq in 2407..2472 -> (freq - 2407) / 5
            freq in 5170..5825 -> (freq - 5170) / 5 + 34
            else -> 0
        }
    }

    private fun formatIpAddress(ip: Int): String {
        if (ip == 0) return "0.0.0.0"
        return String.format(
            Locale.US,
            "%d.%d.%d.%d",
            ip and 0xff,
            ip shr 8 and 0xff,
            ip shr 16 and 0xff,
            ip shr 24 and 0xff
        )
    }

    /**
     * Runs the refresh animation in a coroutine tied to the activity lifecycle, on the main
     * thread, so it stops if the activity is destroyed. The button is disabled first, so a second
     * tap cannot start an overlapping run. Four randomized chart draws 300 ms apart take about 1.2
     * seconds. Then the real query rebinds everything with unjittered values, and the button is
     * restored.
     */
    private fun triggerRefreshScan() {
        lifecycleScope.launch {
            btnWifiRefresh.isEnabled = false
            btnWifiRefresh.text = "Scanning..."

            // Simulate a spectrum scan sweep
            for (i in 1..4) {
                simulateSignalFluctuations()
                delay(300)
            }

            // Re-query network parameters
            refreshWifiDiagnostics()

            btnWifiRefresh.isEnabled = true
            btnWifiRefresh.text = getString(R.string.wifi_scan_refresh)
            Toast.makeText(this@WifiAnalyzerActivity, "WiFi Spectrum diagnostics updated", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Redraws with random level offsets so the sample networks appear to move. The connected
     * network keeps its real RSSI.
     */
    private fun simulateSignalFluctuations() {
        updateSpectrumChart(randomize = true)
    }

    /**
     * Builds the network list for the selected band. It adds the connected network when its
     * frequency belongs to that band, then four sample networks at fixed channels and base levels.
     * A sample whose name equals the connected SSID is skipped, so no name appears twice. With
     * randomize set, each sample level shifts by a random offset, and stronger samples get wider
     * ranges. The list is sorted strongest first and passed to both the chart and the row list, so
     * both show the same order.
     */
    private fun updateSpectrumChart(randomize: Boolean = false) {
        val networks = mutableListOf<WifiChannelChartView.WifiSignalModel>()

        // The connected network is drawn in the theme accent color, and the samples in their own
        // fixed colors.
        val activeColorHex = getThemeAccentColorHex()
        val color2 = "#E11D48"    // Rose
        val color3 = "#D97706"    // Amber
        val color4 = "#9333EA"    // Purple
        val color5 = "#0D9488"    // Teal

        if (!is5GhzSelected) {
            // Populate 2.4 GHz networks
            if (activeSsid != "Disconnected" && activeFrequency < 4900) {
                // Only the connected network is flagged true, which makes its row bold in
                // populateNetworksList.
                networks.add(WifiChannelChartView.WifiSignalModel(activeSsid, activeChannel, activeRssi, true, activeColorHex))
            }

            // Inject simulated interference networks
            val randOffset1 = if (randomize) Random.nextInt(-6, 7) else 0
            // The upper bound of nextInt is exclusive, so these ranges are -6..6, -5..5, -4..4 and
            // -3..3 dB. Without randomize every offset is 0, so each call repeats the base levels.
            val randOffset2 = if (randomize) Random.nextInt(-5, 6) else 0
            val randOffset3 = if (randomize) Random.nextInt(-4, 5) else 0
            val randOffset4 = if (randomize) Random.nextInt(-3, 4) else 0

            if (activeSsid != "Optimum_Guest") {
                networks.add(WifiChannelChartView.WifiSignalModel("Optimum_Guest", 6, -55 + randOffset1, false, color3))
            }
            if (activeSsid != "Netgear-Home") {
                networks.add(WifiChannelChartView.WifiSignalModel("Netgear-Home", 11, -68 + randOffset2, false, color2))
            }
            if (activeSsid != "Smart_IoT_Grid") {
                networks.add(WifiChannelChartView.WifiSignalModel("Smart_IoT_Grid", 1, -75 + randOffset3, false, color4))
            }
            if (activeSsid != "Linksys_2.4G") {
                networks.add(WifiChannelChartView.WifiSignalModel("Linksys_2.4G", 4, -82 + randOffset4, false, color5))
            }
        } else {
            // Populate 5 GHz networks
            if (activeSsid != "Disconnected" && activeFrequency >= 4900) {
                networks.add(WifiChannelChartView.WifiSignalModel(activeSsid, activeChannel, activeRssi, true, activeColorHex))
            }

            // The 5 GHz page uses the same scheme with narrower ranges, from ±5 dB for the
            // strongest sample down to ±2 dB for the weakest.
            val randOffset1 = if (randomize) Random.nextInt(-5, 6) else 0
            val randOffset2 = if (randomize) Random.nextInt(-4, 5) else 0
            val randOffset3 = if (randomize) Random.nextInt(-3, 4) else 0
            val randOffset4 = if (randomize) Random.nextInt(-2, 3) else 0

            if (activeSsid != "Fiber_Office_5G") {
                networks.add(WifiChannelChartView.WifiSignalModel("Fiber_Office_5G", 44, -48 + randOffset1, false, color5))
            }
            if (activeSsid != "ASUS_Super_5G") {
                networks.add(WifiChannelChartView.WifiSignalModel("ASUS_Super_5G", 157, -62 + randOffset2, false, color2))
            }
            if (activeSsid != "Public_Hotspot_High") {
                networks.add(WifiChannelChartView.WifiSignalModel("Public_Hotspot_High", 60, -72 + randOffset3, false, color3))
            }
            if (activeSsid != "Netgear_Pro_5G") {
                networks.add(WifiChannelChartView.WifiSignalModel("Netgear_Pro_5G", 149, -80 + randOffset4, false, color4))
            }
        }

        // Update views
        val sortedNetworks = networks.sortedByDescending { it.levelDbm }
        // Sorted by level, strongest first. For example, with no connection and zero offsets the 5
        // GHz page lists -48, -62, -72, -80.
        wifiChannelChart.setNetworkList(sortedNetworks, is5GhzSelected)

        // Populate list bottom details
        populateNetworksList(sortedNetworks)
    }

    /**
     * Rebuilds the row list from scratch on each call. Clearing first stops repeated redraws, such
     * as the four during a refresh, from stacking rows. Each row holds a tinted icon, a
     * name-and-band column that takes the remaining width through weight 1, and the level in the
     * network's color.
     */
    private fun populateNetworksList(networks: List<WifiChannelChartView.WifiSignalModel>) {
        layoutNetworksContainer.removeAllViews()

        for (net in networks) {
            val row = LinearLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 16, 0, 16)
            }

            // Signal Icon
            val icon = ImageView(this).apply {
                val params = LinearLayout.LayoutParams(36, 36)
                params.setMargins(0, 0, 24, 0)
                layoutParams = params
                setImageResource(R.drawable.wifi_signal)
                imageTintList = ColorStateList.valueOf(Color.parseColor(net.colorHex))
            }

            // Details column
            val textLayout = LinearLayout(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
                orientation = LinearLayout.VERTICAL
            }

            val titleTv = TextView(this).apply {
                text = net.ssid
                setTextColor(Color.parseColor("#0F172A"))
                textSize = 15f
                // Bold marks the connected network among the sample rows.
                typeface = if (net.isConnected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
            val infoTv = TextView(this).apply {
                // The band is inferred from the channel number. Channels above 14 are labeled 5.0
                // GHz, so 36 and up land there, while 1 to 14 stay 2.4 GHz.
                val band = if (net.channel > 14) "5.0 GHz" else "2.4 GHz"
                text = "Channel ${net.channel} | $band"
                setTextColor(Color.parseColor("#64748B"))
                textSize = 12f
                setPadding(0, 2, 0, 0)
            }
            textLayout.addView(titleTv)
            textLayout.addView(infoTv)

            // Level text
            val dbmTv = TextView(this).apply {
                text = getString(R.string.wifi_dbm_label, net.levelDbm)
                setTextColor(Color.parseColor(net.colorHex))
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
            }

            row.addView(icon)
            row.addView(textLayout)
            row.addView(dbmTv)

            // Divider
            val line = View(this).apply {
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1
                )
                params.setMargins(0, 0, 0, 0)
                layoutParams = params
                setBackgroundColor(Color.parseColor("#F1F5F9"))
            }

            // A one-pixel divider follows every row, including the last.
            layoutNetworksContainer.addView(row)
            layoutNetworksContainer.addView(line)
        }
    }

    /**
     * Builds a Markdown-style text report from the active* fields and sends it as plain text
     * through the system chooser. When disconnected, only the SSID, BSSID and a state line are
     * written. Signal, speed, frequency, channel and IP settings appear only for a connected
     * network. The percentage uses the same mapping as the ring, so -70 dBm is reported as 60%.
     */
    private fun shareDiagnosticsReport() {
        val report = buildString {
            append("# WiFi Diagnostic Scan Report\n\n")
            append("## Connection Details\n")
            append("- **SSID**: $activeSsid\n")
            append("- **BSSID**: $activeBssid\n")
            if (activeSsid != "Disconnected") {
                append("- **Signal Level**: $activeRssi dBm (${calculateSignalPercentage(activeRssi)}%)\n")
                append("- **Link Speed**: $activeSpeed Mbps\n")
                append("- **Frequency**: $activeFrequency MHz\n")
                append("- **Channel**: $activeChannel\n\n")

                append("## IP Configurations\n")
                append("- **IP Address**: $activeIp\n")
                append("- **Gateway**: $activeGateway\n")
                append("- **Subnet Mask**: $activeSubnet\n")
                append("- **DNS Server**: $activeDns\n\n")
            } else {
                append("- **State**: Disconnected from network\n\n")
            }
            append("Tested securely inside All Smart Tools WiFi Spectrum Analyzer.")
        }

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "WiFi Diagnostic Report")
            putExtra(Intent.EXTRA_TEXT, report)
        }
        // createChooser shows the app picker every time instead of opening a remembered default.
        startActivity(Intent.createChooser(shareIntent, "Share Diagnostic Report"))
    }

    /**
     * Saves the theme id, recolors the ring, refresh button and tip icon with its accent color,
     * and sets the header text and icons to white. apply() writes the preference asynchronously.
     * The final redraw is needed because the chart reads the connected network's color from
     * activeThemeId when it builds the list.
     */
    private fun applyThemeColors(themeId: Int) {
        activeThemeId = themeId
        prefs.edit().putInt(KEY_THEME, themeId).apply()

        val accentColor = getThemeAccentColor()

        pbSignalRing.progressTintList = ColorStateList.valueOf(accentColor)
        pbSignalRing.progressBackgroundTintList = ColorStateList.valueOf(Color.parseColor("#F1F5F9"))

        tvSignalPercent.setTextColor(accentColor)
        btnWifiRefresh.setTextColor(accentColor)
        btnWifiRefresh.iconTint = ColorStateList.valueOf(accentColor)

        ivTipIcon.imageTintList = ColorStateList.valueOf(accentColor)

        appBarLayout.setBackgroundResource(R.drawable.all_tools_header_bg)
        tvToolbarTitle.setTextColor(android.graphics.Color.WHITE)
        btnBack.imageTintList = ColorStateList.valueOf(android.graphics.Color.WHITE)
        btnShare.imageTintList = ColorStateList.valueOf(android.graphics.Color.WHITE)

        window.statusBarColor = Color.TRANSPARENT
        // Repeats the status-bar setup from onCreate, so the icons remain light after the header
        // is restyled.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        updateSpectrumChart()
    }

    /**
     * Returns the accent color as an int by parsing the hex string from getThemeAccentColorHex.
     */
    private fun getThemeAccentColor(): Int {
        return Color.parseColor(getThemeAccentColorHex())
    }

    /**
     * Theme 2 is green and 3 is gray. Every other id, including the default 1, is blue.
     */
    private fun getThemeAccentColorHex(): String {
        return when (activeThemeId) {
            2 -> "#4CAF50"      // Green
            3 -> "#64748B"      // Graphite Blue/Gray
            else -> "#2196F3"   // Default Blue
        }
    }

    private fun getSp(value: Int): Float {
        return value * resources.displayMetrics.scaledDensity
    }
}
