/*
 * Plays speaker test tones: a 440 Hz beep in only the left or right stereo channel for three
 * seconds, or a looping mono sine tone at a frequency picked with a slider. Both paths build
 * 16-bit PCM samples in memory, load them into a static AudioTrack and keep it in the one shared
 * audioTrack field. Each play method calls stopPlayback first, so only one track is held at a
 * time. isPlayingCustom records whether the looping tone is on; it drives the button's look, and a
 * channel test or onPause turns it off. Views must be bound before listeners are attached, which
 * onCreate keeps by its call order.
 */
package com.quanevo

import android.content.Intent
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.sin

class SpeakerTestActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var btnInfo: ImageButton
    
    private lateinit var btnTestLeft: MaterialButton
    private lateinit var btnTestRight: MaterialButton
    private lateinit var tvChannelStatus: TextView
    
    private lateinit var tvCustomHz: TextView
    private lateinit var sbCustomHz: SeekBar
    private lateinit var btnPlayCustom: MaterialButton

    private lateinit var btnFooterCleaner: View
    private lateinit var btnFooterTest: View
    private lateinit var btnFooterHistory: View
    private lateinit var btnFooterSettings: View

    /**
     * The track now playing. It is set only after play() succeeds and cleared by stopPlayback, and
     * runChannelTest reads it to learn whether its tone started.
     */
    private var audioTrack: AudioTrack? = null
    /**
     * True while the looping slider tone should be sounding; slider moves restart the tone only
     * when this is set.
     */
    private var isPlayingCustom = false
    /**
     * Coroutine of the latest channel test, cancelled before another test starts.
     */
    private var testJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speaker_test)

        // Must run before setupListeners, which reads these lateinit fields.
        initViews()
        setupListeners()
        setupStatusBar()
        setupFooterInsets()
    }

    /**
     * setupStatusBar lays content out fullscreen, so the footer gets a bottom margin equal to the
     * system bar inset to stay above the navigation bar. If either view is missing from the
     * layout, no listener is installed.
     */
    private fun setupFooterInsets() {
        val root: View = findViewById(R.id.speaker_test_root) ?: return
        val footer: View = findViewById(R.id.layout_footer) ?: return
        
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Requires the footer's parent to give it margin layout params, or this cast throws.
            val params = footer.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = systemBars.bottom
            footer.layoutParams = params
            // Insets are returned unconsumed so other views still receive them.
            insets
        }
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        btnInfo = findViewById(R.id.btn_info)

        btnTestLeft = findViewById(R.id.btn_test_left)
        btnTestRight = findViewById(R.id.btn_test_right)
        tvChannelStatus = findViewById(R.id.tv_channel_status)

        tvCustomHz = findViewById(R.id.tv_custom_hz)
        sbCustomHz = findViewById(R.id.sb_custom_hz)
        btnPlayCustom = findViewById(R.id.btn_play_custom)

        btnFooterCleaner = findViewById(R.id.btn_footer_cleaner)
        btnFooterTest = findViewById(R.id.btn_footer_test)
        btnFooterHistory = findViewById(R.id.btn_footer_history)
        btnFooterSettings = findViewById(R.id.btn_footer_settings)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            finish()
        }

        btnInfo.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Speaker Tester Info")
                .setMessage("Left / Right Speaker: Plays a clear beep isolated strictly on the left or right audio channel. Use this to verify stereo speaker separation.\n\nManual Tone Generator: Sweep the slider to generate clean continuous sine wave tones up to 20,000 Hz to test frequency response limits.")
                .setPositiveButton("Got it", null)
                .show()
        }

        btnTestLeft.setOnClickListener {
            runChannelTest(true)
        }

        btnTestRight.setOnClickListener {
            runChannelTest(false)
        }

        // Each progress change relabels the frequency and, while the tone is on, throws away the
        // current track and builds a new one at the new pitch.
        sbCustomHz.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val hz = getHzFromProgress(progress)
                tvCustomHz.text = "$hz Hz"
                if (isPlayingCustom) {
                    playCustomFrequency(hz)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // Toggles the looping tone; the flag, label, icon and colour are switched together so they
        // stay in step.
        btnPlayCustom.setOnClickListener {
            if (isPlayingCustom) {
                stopPlayback()
                btnPlayCustom.text = "Start Custom Tone"
                btnPlayCustom.setIconResource(R.drawable.ic_sc_play)
                btnPlayCustom.setBackgroundColor(android.graphics.Color.parseColor("#A855F7"))
                isPlayingCustom = false
                tvChannelStatus.text = "Tone generator stopped"
            } else {
                val hz = getHzFromProgress(sbCustomHz.progress)
                playCustomFrequency(hz)
                btnPlayCustom.text = "Stop Custom Tone"
                btnPlayCustom.setIconResource(0)
                btnPlayCustom.setBackgroundColor(android.graphics.Color.parseColor("#EF4444"))
                isPlayingCustom = true
                tvChannelStatus.text = "Emitting custom pitch sound wave..."
            }
        }

        // Bottom Nav
        btnFooterCleaner.setOnClickListener {
            navigateToActivity(SpeakerCleanerActivity::class.java)
        }

        btnFooterHistory.setOnClickListener {
            navigateToActivity(SpeakerHistoryActivity::class.java)
        }

        btnFooterSettings.setOnClickListener {
            navigateToActivity(SpeakerSettingsActivity::class.java)
        }
    }

    /**
     * Linear map that yields 20 Hz at progress 0 and 20,000 Hz at progress 1000. Multiplying
     * before dividing keeps precision: 500 gives 20 + 9990000/1000 = 10010 Hz, and 1 gives 20 + 19
     * = 39 Hz because the division truncates.
     */
    private fun getHzFromProgress(progress: Int): Int {
        // Range: 20Hz to 20,000Hz
        return 20 + (progress * 19980) / 1000
    }

    /**
     * Only the track is stopped here and isPlayingCustom stays true; onPause, which runs when the
     * new screen covers this one, sees the flag and resets it along with the button.
     * REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking a new
     * one.
     */
    private fun navigateToActivity(activityClass: Class<*>) {
        if (isPlayingCustom) {
            stopPlayback()
        }
        val intent = Intent(this, activityClass).apply {
            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
        startActivity(intent)
    }

    private fun runChannelTest(left: Boolean) {
        // A channel test replaces the custom tone, so the tone button goes back to its start
        // state.
        if (isPlayingCustom) {
            stopPlayback()
            isPlayingCustom = false
            btnPlayCustom.text = "Start Custom Tone"
            btnPlayCustom.setIconResource(R.drawable.ic_sc_play)
            btnPlayCustom.setBackgroundColor(android.graphics.Color.parseColor("#A855F7"))
        }
        
        testJob?.cancel()
        tvChannelStatus.text = "Testing ${if (left) "Left" else "Right"} channel..."
        // Both channel buttons stay disabled until the coroutine finishes, so tests cannot
        // overlap.
        btnTestLeft.isEnabled = false
        btnTestRight.isEnabled = false
        
        // lifecycleScope cancels this coroutine when the activity is destroyed, so the delay never
        // touches views after that.
        testJob = lifecycleScope.launch {
            // Play a medium frequency test tone (440Hz A4) to the targeted channel for 3 seconds
            // Built on the main thread so the shared track reference is only ever set from one thread.
            playTone(440, left, 3.0)
            // playTone leaves audioTrack null when the track could not be created or played.
            val started = audioTrack != null
            if (started) {
                // The static track plays asynchronously, so wait for it to finish.
                delay(3000)
            }
            
            // Re-enable buttons once finished
            btnTestLeft.isEnabled = true
            btnTestRight.isEnabled = true
            tvChannelStatus.text = if (started) {
                "Finished testing ${if (left) "Left" else "Right"} channel"
            } else {
                "Could not play ${if (left) "Left" else "Right"} channel tone"
            }
        }
    }

    /**
     * Builds a whole clip of interleaved stereo frames with the tone in one channel and silence in
     * the other, then plays it once.
     */
    private fun playTone(frequency: Int, left: Boolean, durationSec: Double) {
        stopPlayback()
        val sampleRate = 44100
        // 44100 × 3.0 = 132300 frames; at 4 bytes per stereo frame the buffer is 529200 bytes.
        val numSamples = (sampleRate * durationSec).toInt()
        val sample = DoubleArray(numSamples)
        val generatedSnd = ByteArray(2 * numSamples * 2) // Stereo PCM 16-bit (2 bytes per channel)

        for (i in sample.indices) {
            // Sample i is sin(2π·i·f/sampleRate); at 440 Hz one cycle spans 44100/440 ≈ 100.2
            // samples.
            sample[i] = sin(2 * Math.PI * i / (sampleRate.toDouble() / frequency))
        }

        var idx = 0
        for (dVal in sample) {
            // Scales [-1, 1] to 16-bit: 1.0 gives 32767 and -1.0 gives -32767.
            val valShort = (dVal * 32767).toInt().toShort()
            // The low byte is written first, the little-endian order ENCODING_PCM_16BIT byte data
            // uses.
            val leftByte1 = (valShort.toInt() and 0x00ff).toByte()
            val leftByte2 = ((valShort.toInt() and 0xff00) ushr 8).toByte()
            
            // Each frame is left-low, left-high, right-low, right-high, so writing zeros to one
            // pair silences that channel.
            if (left) {
                generatedSnd[idx++] = leftByte1
                generatedSnd[idx++] = leftByte2
                generatedSnd[idx++] = 0 // Zero out right channel
                generatedSnd[idx++] = 0
            } else {
                generatedSnd[idx++] = 0 // Zero out left channel
                generatedSnd[idx++] = 0
                generatedSnd[idx++] = leftByte1
                generatedSnd[idx++] = leftByte2
            }
        }

        try {
            // With MODE_STATIC the buffer holds the whole clip, so write() must load it before
            // play().
            val track = AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                android.media.AudioFormat.CHANNEL_OUT_STEREO,
                android.media.AudioFormat.ENCODING_PCM_16BIT,
                generatedSnd.size,
                AudioTrack.MODE_STATIC
            )
            track.write(generatedSnd, 0, generatedSnd.size)
            track.play()
            // Reached only when creation, write and play all succeed. On an exception the field
            // stays null, since stopPlayback cleared it, and runChannelTest reports failure.
            audioTrack = track
        } catch (e: Exception) {
            // Fail gracefully
        }
    }

    /**
     * Builds exactly one second of mono tone and loops it for continuous sound until stopPlayback.
     */
    private fun playCustomFrequency(frequency: Int) {
        stopPlayback()
        val sampleRate = 44100
        val duration = 1.0
        val numSamples = (sampleRate * duration).toInt()
        val sample = DoubleArray(numSamples)
        // 44100 samples × 2 bytes = 88200 bytes.
        val generatedSnd = ByteArray(numSamples * 2) // Mono PCM 16-bit

        for (i in sample.indices) {
            // Over one second an integer frequency completes whole cycles: at i = 44100 the phase
            // is 2π·f, so the loop joins without a jump.
            sample[i] = sin(2 * Math.PI * i / (sampleRate.toDouble() / frequency))
        }

        var idx = 0
        for (dVal in sample) {
            val valShort = (dVal * 32767).toInt().toShort()
            generatedSnd[idx++] = (valShort.toInt() and 0x00ff).toByte()
            generatedSnd[idx++] = ((valShort.toInt() and 0xff00) ushr 8).toByte()
        }

        try {
            val track = AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                android.media.AudioFormat.CHANNEL_OUT_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT,
                generatedSnd.size,
                AudioTrack.MODE_STATIC
            )
            track.write(generatedSnd, 0, generatedSnd.size)
            // Loop the tone so it sounds continuous
            track.setLoopPoints(0, numSamples, -1)
            track.play()
            audioTrack = track
        } catch (e: Exception) {
            // Fail gracefully
        }
    }

    /**
     * Stops and releases the held track, and does nothing when none is held.
     */
    private fun stopPlayback() {
        try {
            audioTrack?.stop()
            audioTrack?.release()
            audioTrack = null
        } catch (e: Exception) {
            // Ignore release errors
        }
    }

    /**
     * Draws content behind a transparent status bar with light icons: the light-status-bar flag is
     * cleared, and on API 30+ the matching appearance bit is cleared through the insets
     * controller.
     */
    private fun setupStatusBar() {
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        var f = flags
        f = f and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        window.decorView.systemUiVisibility = f

        if (Build.VERSION.SDK_INT >= 30) {
            window.insetsController?.setSystemBarsAppearance(
                0, 
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
        window.statusBarColor = android.graphics.Color.TRANSPARENT
    }

    /**
     * Leaving the screen stops only the looping tone and resets its button; a channel test clip
     * keeps playing until onDestroy or the next stopPlayback.
     */
    override fun onPause() {
        super.onPause()
        if (isPlayingCustom) {
            stopPlayback()
            isPlayingCustom = false
            btnPlayCustom.text = "Start Custom Tone"
            btnPlayCustom.setIconResource(R.drawable.ic_sc_play)
            btnPlayCustom.setBackgroundColor(android.graphics.Color.parseColor("#A855F7"))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases any remaining track, including a channel test clip still playing.
        stopPlayback()
    }
}
