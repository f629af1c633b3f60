/*
 * Checks the Wi-Fi analyzer against connection data set through Robolectric shadows. connect()
 * gives WifiManager a link and DHCP addresses and marks the active network as Wi-Fi. The activity
 * reads these when it starts and again after a refresh, so each test connects before start() or
 * builds a new activity afterwards. The network list puts a divider after each row, so rows sit at
 * even child indices, and report() takes the shared text out of the chooser intent.
 */
package com.quanevo

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WifiAnalyzerActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Connects the phone to "HomeNet" at -60 dBm on the given frequency, 192.168.1.100 by DHCP. */
    private fun connect(frequency: Int) {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).apply {
            // These readings are shown as "-60 dBm" with 80% signal and a link speed of "144
            // Mbps".
            setSSID("HomeNet"); setBSSID("aa:bb:cc:dd:ee:ff"); setRssi(-60); setLinkSpeed(144); setFrequency(frequency)
        }
        shadowOf(wifi).setConnectionInfo(info)
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply {
            ipAddress = 0x6401A8C0; gateway = 0x0101A8C0; dns1 = 0x08080808; netmask = 0x00FFFFFF
        })
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // The active network's capabilities are marked as Wi-Fi alongside the connection info.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun start() = Robolectric.buildActivity(WifiAnalyzerActivity::class.java).setup().get()
    private fun WifiAnalyzerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun WifiAnalyzerActivity.networks() = findViewById<LinearLayout>(R.id.layout_networks_container)
    private fun WifiAnalyzerActivity.report(): String {
        findViewById<View>(R.id.btn_share).performClick()
        // Share starts a chooser; the text sits in the EXTRA_TEXT of the intent it wraps, and each
        // !! fails if either part is missing.
        return shadowOf(this).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun showsTheConnectedNetworkAndItsNeighbours() {
        connect(2437)
        val activity = start()
        assertEquals("HomeNet", activity.text(R.id.tv_wifi_ssid_main))
        assertEquals("80%", activity.text(R.id.tv_signal_percent))
        assertEquals("-60 dBm", activity.text(R.id.tv_signal_dbm))
        // Channels follow the usual Wi-Fi spacing: (2437 − 2407) / 5 = 6 on 2.4 GHz, and (5180 −
        // 5000) / 5 = 36 on 5 GHz.
        assertEquals("2437 MHz (2.4 GHz, CH 6)", activity.text(R.id.tv_val_freq_channel))
        assertEquals("144 Mbps", activity.text(R.id.tv_val_speed))
        assertEquals("192.168.1.100", activity.text(R.id.tv_val_ip))
        assertEquals("192.168.1.1", activity.text(R.id.tv_val_gateway))
        assertEquals("8.8.8.8", activity.text(R.id.tv_val_dns))
        assertEquals("255.255.255.0", activity.text(R.id.tv_val_subnet))
        // Five networks, each a row and a divider, strongest first: the sample at -55 dBm, then HomeNet.
        assertEquals(10, activity.networks().childCount)
        // Child 2 is the second row, since child 1 is a divider. Its second child is a column
        // whose first child is the network name.
        val second = (activity.networks().getChildAt(2) as LinearLayout).getChildAt(1) as LinearLayout
        assertEquals("HomeNet", (second.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun bandTabsSwitchTheSpectrumAndA5GhzLinkOpensOnIt() {
        val activity = start()
        // With no connection set, the name reads "Disconnected" and the addresses "--".
        assertEquals("Disconnected", activity.text(R.id.tv_wifi_ssid_main))
        assertEquals("--", activity.text(R.id.tv_val_ip))
        // The 5 GHz tab changes the tip text and shows eight children, four rows with their
        // dividers.
        activity.findViewById<View>(R.id.tv_tab_50).performClick()
        assertTrue(activity.text(R.id.tv_tip_desc).startsWith("5.0 GHz"))
        assertEquals(8, activity.networks().childCount)
        activity.findViewById<View>(R.id.tv_tab_24).performClick()
        assertEquals(activity.getString(R.string.wifi_tip_overlap), activity.text(R.id.tv_tip_desc))

        // An activity started on a 5 GHz link opens on the 5 GHz tab, as the tip text shows.
        connect(5180)
        val on5 = start()
        assertEquals("5180 MHz (5 GHz, CH 36)", on5.text(R.id.tv_val_freq_channel))
        assertTrue(on5.text(R.id.tv_tip_desc).startsWith("5.0 GHz"))
    }

    @Test
    fun refreshSweepsThenRereadsTheConnection() {
        val activity = start()
        val button = activity.findViewById<TextView>(R.id.btn_wifi_refresh)
        // Refresh disables the button and labels it "Scanning..."; the connection set during the
        // sweep is the one read after 1300 ms.
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(button.isEnabled)
        assertEquals("Scanning...", button.text.toString())
        connect(2412)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        assertTrue(button.isEnabled)
        assertEquals("HomeNet", activity.text(R.id.tv_wifi_ssid_main))
        assertEquals("WiFi Spectrum diagnostics updated", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareReportsTheLinkOrThatThereIsNone() {
        // With no link the report states it is disconnected; with one, it lists the SSID, the IP
        // and the signal in dBm and percent.
        assertTrue(start().report().contains("- **State**: Disconnected from network"))
        connect(2437)
        val report = start().report()
        assertTrue(report.contains("- **SSID**: HomeNet"))
        assertTrue(report.contains("- **IP Address**: 192.168.1.100"))
        assertTrue(report.contains("- **Signal Level**: -60 dBm (80%)"))
    }

    @Test
    fun refreshOnThe5GhzTabRedrawsTheListFromTheNewReading() {
        connect(5180)
        val activity = start()
        activity.findViewById<View>(R.id.btn_wifi_refresh).performClick()
        // The link moves to 5240 MHz, channel (5240 − 5000) / 5 = 48, during the sweep, so the
        // redrawn 5 GHz list must show the new reading, not the one from start.
        connect(5240)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        val home = (activity.networks().getChildAt(2) as LinearLayout).getChildAt(1) as LinearLayout
        assertEquals("HomeNet", (home.getChildAt(0) as TextView).text.toString())
        assertEquals("Channel 48 | 5.0 GHz", (home.getChildAt(1) as TextView).text.toString())
    }
}
