/*
 * Runs InternetSpeedActivity with WebStandInsRule in force, so connection details and transfers
 * come from services on this machine, as the loopback ISP name shows. online adds the internet
 * capability to Robolectric's active network; without it, the activity refuses to start a test.
 * runUntil alternates advancing the main looper 100 ms with 10 ms of real sleep, so results posted
 * from transfer threads get delivered. It fails after 60 s of wall time.
 */
package com.quanevo

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import web.SpeedCloudflare
import web.WebStandIns
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InternetSpeedActivityTest {

    @get:Rule
    val web = WebStandInsRule()

    private fun online() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Robolectric's default network lacks the internet capability, and the second test shows
        // the activity reports Offline without it.
        shadowOf(connectivity.getNetworkCapabilities(connectivity.activeNetwork))
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun start() = Robolectric.buildActivity(InternetSpeedActivity::class.java).setup().get()

    private fun InternetSpeedActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Runs the main looper with its clock, giving the transfers on other threads real time. */
    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            // Fails instead of looping forever if the condition never holds.
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The sleep gives the transfer threads real time, since idleFor only advances the
            // looper's clock.
            Thread.sleep(10)
        }
    }

    @Test
    fun aSpeedTestShowsTheServerAndTheFiguresOfRealTransfers() {
        online()
        val activity = start()
        // Detecting... stays until the connection details have loaded.
        waitUntil { activity.text(R.id.tv_conn_isp) != "Detecting..." }
        assertEquals("Loopback Broadband", activity.text(R.id.tv_conn_isp))
        assertEquals("Sylhet, BD", activity.text(R.id.tv_conn_server))
        // The connection type comes from Robolectric's default active network, which is a mobile
        // one.
        assertEquals("Mobile Data", activity.text(R.id.tv_conn_type))

        // The server's received count keeps growing across tests, so the count before this test is
        // kept and subtracted.
        val posted = SpeedCloudflare.received.get()
        activity.findViewById<View>(R.id.btn_speed_test).performClick()
        assertEquals("Stop Test", activity.text(R.id.tv_btn_test_title))
        runUntil { activity.text(R.id.tv_speed_status) == "Completed" }

        // Every ping connected on this machine: Excellent.
        val ping = activity.text(R.id.tv_results_ping).removeSuffix(" ms").toInt()
        assertTrue(ping < 15)
        assertEquals("Excellent", activity.text(R.id.tv_results_ping_lbl))
        val download = activity.text(R.id.tv_results_download).removeSuffix(" Mbps").toDouble()
        assertTrue(download > 0.1)
        // The last-download field repeats the result text exactly.
        assertEquals(activity.text(R.id.tv_results_download), activity.text(R.id.tv_last_download))
        // The upload figure is at least the average that the bytes the server counted give over
        // the test's 6 s.
        val received = SpeedCloudflare.received.get() - posted
        val upload = activity.text(R.id.tv_results_upload).removeSuffix(" Mbps").toDouble()
        // Upload in Mbps must be at least 8 × bytes / 6.5e6, the counted bits over 6.5 s. For
        // example, 6.5 MB received requires at least 8 Mbps. The extra half second gives headroom
        // over the 6 s test.
        assertTrue(received > 0 && upload >= 8.0 * received / 6.5e6)
        assertEquals("Start Test", activity.text(R.id.tv_btn_test_title))

        activity.findViewById<View>(R.id.btn_share).performClick()
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val report = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared report uses Markdown bullet lines with bold labels.
        assertTrue(report.contains("- **Ping (Latency)**: $ping ms\n"))
        assertTrue(report.contains("- **Download Bandwidth**: ${activity.text(R.id.tv_results_download)}\n"))
        assertTrue(report.contains("- **Upload Bandwidth**: ${activity.text(R.id.tv_results_upload)}\n"))
    }

    @Test
    fun withoutTheInternetTheTestDoesNotStart() {
        // online() is not called, so the network has no internet capability.
        val activity = start()
        activity.findViewById<View>(R.id.btn_speed_test).performClick()
        assertEquals("Offline", activity.text(R.id.tv_speed_status))
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast())
        assertEquals("Start Test", activity.text(R.id.tv_btn_test_title))
    }

    @Test
    fun whenTheMetaServiceFailsTheConnectionFallsBackToTheDefaults() {
        // With WebStandIns stopped, the lookup fails and the activity shows its default ISP and
        // server.
        WebStandIns.stop()
        val activity = start()
        waitUntil { activity.text(R.id.tv_conn_isp) != "Detecting..." }
        assertEquals("Local ISP", activity.text(R.id.tv_conn_isp))
        assertEquals("Dhaka, US", activity.text(R.id.tv_conn_server))
    }
}
