package com.quanevo

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

/**
 * Speaks the typed text through the system's TextToSpeech engine; Stop cuts it short.
 */
class TextToSpeechActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    private lateinit var btnBack: ImageButton
    private lateinit var etText: EditText
    private lateinit var btnSpeak: MaterialButton
    private lateinit var btnStop: MaterialButton

    private lateinit var tts: TextToSpeech

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_to_speech)

        btnBack = findViewById(R.id.btn_back)
        etText = findViewById(R.id.et_tts_text)
        btnSpeak = findViewById(R.id.btn_speak)
        btnStop = findViewById(R.id.btn_stop)

        // The engine binds in the background and reports through onInit.
        tts = TextToSpeech(this, this)

        btnBack.setOnClickListener { finish() }
        btnSpeak.setOnClickListener { speak() }
        btnStop.setOnClickListener { tts.stop() }
    }

    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            Toast.makeText(this, "Text to speech is not available", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each press replaces whatever is still being spoken. speak fails while the engine is not yet
     * bound.
     */
    private fun speak() {
        val text = etText.text.toString().trim()
        if (text.isEmpty()) {
            Toast.makeText(this, "Please enter some text", Toast.LENGTH_SHORT).show()
            return
        }
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tts") != TextToSpeech.SUCCESS) {
            Toast.makeText(this, "Text to speech is not ready yet", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        tts.shutdown()
        super.onDestroy()
    }
}
