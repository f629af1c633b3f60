package com.quanevo

import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SpeakerTestActivityTest {

    private val controller = Robolectric.buildActivity(SpeakerTestActivity::class.java).setup()
    private val activity = controller.get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun aChannelTestBeepsThenFreesTheButtons() {
        val left = activity.findViewById<View>(R.id.btn_test_left)
        left.performClick()
        assertEquals("Testing Left channel...", text(R.id.tv_channel_status))
        assertFalse(left.isEnabled)
        // The buttons stay off while the 3 s tone plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertFalse(left.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(left.isEnabled)
        assertEquals("Finished testing Left channel", text(R.id.tv_channel_status))
    }

    @Test
    fun theToneGeneratorPlaysTheChosenPitchUntilStoppedOrLeft() {
        activity.findViewById<SeekBar>(R.id.sb_custom_hz).progress = 500
        assertEquals("10010 Hz", text(R.id.tv_custom_hz))
        val play = activity.findViewById<View>(R.id.btn_play_custom)
        play.performClick()
        assertEquals("Stop Custom Tone", text(R.id.btn_play_custom))
        assertEquals("Emitting custom pitch sound wave...", text(R.id.tv_channel_status))
        play.performClick()
        assertEquals("Tone generator stopped", text(R.id.tv_channel_status))

        play.performClick()
        controller.pause()
        assertEquals("Start Custom Tone", text(R.id.btn_play_custom))
    }
}
