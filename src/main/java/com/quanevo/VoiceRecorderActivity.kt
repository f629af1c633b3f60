/*
 * Runs at most one MediaRecorder and one MediaPlayer, each held in a nullable field that also
 * serves as the flag for whether it is active. The record button checks recorder to choose between
 * stopping, starting or asking for the microphone permission. startRecording stops playback, opens
 * a FileOutputStream and hands its descriptor to the recorder. stopRecording tears the recorder
 * and the stream down and rebuilds the list. loadRecordings recreates one inflated row per file,
 * each with play and delete actions, and onStop ends both recording and playback.
 */
package com.quanevo

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records the microphone to an .m4a file in the app's own storage (files/recordings), lists the
 * recordings newest first, and plays or deletes one.
 */
class VoiceRecorderActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code matched in onRequestPermissionsResult; results for any other code are
         * ignored there.
         */
        private const val PERMISSION_REQUEST_RECORD_AUDIO = 300
    }

    private lateinit var btnRecord: MaterialButton
    private lateinit var tvStatus: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var layoutRecordings: LinearLayout

    /**
     * Non-null only between a successful start and stopRecording; the record button reads it to
     * decide which way to go.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Stays open for the whole recording because the recorder writes through its file descriptor;
     * it is closed in stopRecording after release.
     */
    private var output: FileOutputStream? = null
    private var recordingFile: File? = null
    /**
     * player and playingFile are set together after a successful start and cleared together in
     * stopPlayback; playingFile is compared with == against row files, which compares their paths.
     */
    private var player: MediaPlayer? = null
    private var playingFile: File? = null

    /**
     * Each access builds a new File and calls mkdirs, so the folder exists before any listing or
     * writing; mkdirs does nothing when it is already there.
     */
    private val recordingsDir: File
        get() = File(filesDir, "recordings").apply { mkdirs() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voice_recorder)

        val appBarLayout = findViewById<AppBarLayout>(R.id.appbar_layout)
        StatusBarUtil.applyStatusBarPadding(appBarLayout)
        StatusBarUtil.applyHeaderBackground(appBarLayout)

        btnRecord = findViewById(R.id.btn_record)
        tvStatus = findViewById(R.id.tv_record_status)
        tvEmpty = findViewById(R.id.tv_empty_recordings)
        layoutRecordings = findViewById(R.id.layout_recordings)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }
        btnRecord.setOnClickListener {
            // A running recording is always stopped first, so a second tap never starts another
            // one.
            if (recorder != null) {
                stopRecording()
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                startRecording()
            } else {
                // The answer arrives in onRequestPermissionsResult, which starts recording itself
                // if access is granted.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSION_REQUEST_RECORD_AUDIO)
            }
        }

        loadRecordings()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_RECORD_AUDIO) {
            // An empty result array, as when the request is cancelled, is treated as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording()
            } else {
                Toast.makeText(this, "Microphone permission is needed to record", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun startRecording() {
        // Playback is stopped first so the player and the recorder never run at the same time.
        stopPlayback()
        // The yyyyMMdd_HHmmss stamp makes names sort in start order, which loadRecordings relies
        // on.
        val name = "Recording_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".m4a"
        val file = File(recordingsDir, name)
        // The file is created here, before the recorder is set up, so the failure path has to
        // delete it.
        val stream = FileOutputStream(file)
        @Suppress("DEPRECATION")
        val newRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()
        try {
            newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            newRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // MediaRecorder requires this order: source, format, encoder and output file, then
            // prepare and start.
            newRecorder.setOutputFile(stream.fd)
            newRecorder.prepare()
            newRecorder.start()
        } catch (e: Exception) {
            // No microphone or it is busy: nothing is kept.
            newRecorder.release()
            stream.close()
            file.delete()
            Toast.makeText(this, "Could not start recording", Toast.LENGTH_SHORT).show()
            return
        }
        // State is stored only after start succeeds, so a failed start leaves recorder null and
        // the button still in record mode.
        recorder = newRecorder
        output = stream
        recordingFile = file
        btnRecord.text = getString(R.string.voice_stop)
        tvStatus.text = "Recording $name…"
    }

    private fun stopRecording() {
        // With no recording in progress there is nothing to stop.
        val file = recordingFile ?: return
        try {
            recorder?.stop()
            tvStatus.text = "Saved ${file.name}"
        } catch (e: RuntimeException) {
            // stop() fails when no audio was captured; the empty file is dropped.
            file.delete()
            tvStatus.text = "Recording too short"
        }
        // Release and close run whether or not stop succeeded, so the microphone and the
        // descriptor are freed in both cases.
        recorder?.release()
        recorder = null
        output?.close()
        output = null
        recordingFile = null
        btnRecord.text = getString(R.string.voice_record)
        // Rebuilding the list shows the new file, or leaves out the short one that was just
        // deleted.
        loadRecordings()
    }

    private fun loadRecordings() {
        // Rows are rebuilt from scratch on each call, and no state is carried between calls.
        layoutRecordings.removeAllViews()
        // Names carry the start time, so sorting them puts the newest first.
        val files = recordingsDir.listFiles()?.filter { it.isFile }?.sortedByDescending { it.name }.orEmpty()
        for (file in files) {
            val row = layoutInflater.inflate(R.layout.item_voice_recording, layoutRecordings, false)
            row.findViewById<TextView>(R.id.tv_recording_name).text = file.name
            // Size shown in KB from the file length; for example, 51200 bytes shows as "50.0 KB".
            row.findViewById<TextView>(R.id.tv_recording_size).text = String.format(Locale.US, "%.1f KB", file.length() / 1024f)
            row.findViewById<ImageButton>(R.id.btn_play_recording).setOnClickListener { togglePlayback(file) }
            row.findViewById<ImageButton>(R.id.btn_delete_recording).setOnClickListener {
                // Playback of the file being deleted is stopped first, so the player is not left
                // reading a removed file.
                if (playingFile == file) stopPlayback()
                file.delete()
                loadRecordings()
                Toast.makeText(this, "Deleted ${file.name}", Toast.LENGTH_SHORT).show()
            }
            layoutRecordings.addView(row)
        }
        tvEmpty.visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun togglePlayback(file: File) {
        // Tapping the recording that is playing stops it; any other starts from the beginning.
        if (playingFile == file) {
            stopPlayback()
            tvStatus.text = "Stopped"
            return
        }
        stopPlayback()
        // prepare is synchronous; an unreadable or empty file throws and is handled below.
        val newPlayer = MediaPlayer()
        try {
            newPlayer.setDataSource(file.path)
            newPlayer.prepare()
            // When playback ends on its own the player is released and cleared, so the next tap on
            // the same row plays it again from the start.
            newPlayer.setOnCompletionListener {
                stopPlayback()
                tvStatus.text = "Finished ${file.name}"
            }
            newPlayer.start()
        } catch (e: Exception) {
            newPlayer.release()
            Toast.makeText(this, "Can't play ${file.name}", Toast.LENGTH_SHORT).show()
            return
        }
        // The fields are set only after start succeeds, so a failure leaves playingFile null.
        player = newPlayer
        playingFile = file
        tvStatus.text = "Playing ${file.name}"
    }

    private fun stopPlayback() {
        // release frees the player in any state, so no separate stop call is needed.
        player?.release()
        player = null
        playingFile = null
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen saves a running recording and ends playback.
        if (recorder != null) stopRecording()
        stopPlayback()
    }
}
