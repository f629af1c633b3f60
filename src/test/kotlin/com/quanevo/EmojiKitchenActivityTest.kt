package com.quanevo

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI

/**
 * The sticker service isn't reachable from the tests: every request goes through a proxy on a
 * closed local port, so each sticker lookup fails at once.
 */
@RunWith(RobolectricTestRunner::class)
class EmojiKitchenActivityTest {

    private val systemProxies = ProxySelector.getDefault()
    private val closedPort = ServerSocket(0).use { it.localPort }

    init {
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("localhost", closedPort)))
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
    }

    @After
    fun restoreProxies() = ProxySelector.setDefault(systemProxies)

    private val activity = Robolectric.buildActivity(EmojiKitchenActivity::class.java).setup().get()
    private val missing = "এই কম্বিনেশনটি পাওয়া যায়নি। অন্য দুটি ইমোজি ট্রাই করুন।"
    private val notLoaded = "স্টিকারটি এখনও লোড হয়নি"

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun loaded() = waitUntil { activity.findViewById<View>(R.id.pb_loading).visibility == View.GONE }

    @Test
    fun pickingAnEmojiFillsTheChosenSlotAndMixesAgain() {
        loaded()
        activity.findViewById<View>(R.id.cv_emoji2).performClick()
        assertEquals("২য় ইমোজি পরিবর্তন করতে নিচে ট্যাপ করুন (Tap to change Emoji 2)", text(R.id.tv_grid_instruction))
        val grid = activity.findViewById<RecyclerView>(R.id.rv_mixer_selector)
        shadowOf(Looper.getMainLooper()).idle()
        grid.getChildAt(23).performClick()
        assertEquals("😂", text(R.id.tv_emoji1))
        assertEquals("🔥", text(R.id.tv_emoji2))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pb_loading).visibility)
        loaded()
    }

    @Test
    fun aStickerThatCannotBeFetchedShowsTheWarningAndNothingIsSharedOrSaved() {
        loaded()
        val result = activity.findViewById<ImageView>(R.id.iv_sticker_result)
        assertEquals(R.drawable.ic_warning, shadowOf(result.drawable).createdFromResId)
        assertEquals(missing, ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.btn_share_sticker).performClick()
        assertEquals(notLoaded, ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.btn_save_sticker).performClick()
        assertEquals(notLoaded, ShadowToast.getTextOfLatestToast())
    }
}
