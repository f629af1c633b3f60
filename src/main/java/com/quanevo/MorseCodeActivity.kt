package com.quanevo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

/**
 * Converts text to International Morse code and back. Letters are separated by a space and words
 * by " / ", e.g. "SOS HELP" gives "... --- ... / .... . .-.. .--.".
 */
class MorseCodeActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var etInput: EditText
    private lateinit var btnToMorse: MaterialButton
    private lateinit var btnToText: MaterialButton
    private lateinit var tvOutput: TextView
    private lateinit var btnCopy: MaterialButton

    companion object {
        private val CODES = mapOf(
            'A' to ".-", 'B' to "-...", 'C' to "-.-.", 'D' to "-..", 'E' to ".", 'F' to "..-.",
            'G' to "--.", 'H' to "....", 'I' to "..", 'J' to ".---", 'K' to "-.-", 'L' to ".-..",
            'M' to "--", 'N' to "-.", 'O' to "---", 'P' to ".--.", 'Q' to "--.-", 'R' to ".-.",
            'S' to "...", 'T' to "-", 'U' to "..-", 'V' to "...-", 'W' to ".--", 'X' to "-..-",
            'Y' to "-.--", 'Z' to "--..",
            '0' to "-----", '1' to ".----", '2' to "..---", '3' to "...--", '4' to "....-",
            '5' to ".....", '6' to "-....", '7' to "--...", '8' to "---..", '9' to "----.",
            '.' to ".-.-.-", ',' to "--..--", '?' to "..--..", '\'' to ".----.", '!' to "-.-.--",
            '/' to "-..-.", '(' to "-.--.", ')' to "-.--.-", '&' to ".-...", ':' to "---...",
            ';' to "-.-.-.", '=' to "-...-", '+' to ".-.-.", '-' to "-....-", '_' to "..--.-",
            '"' to ".-..-.", '$' to "...-..-", '@' to ".--.-."
        )
        private val LETTERS = CODES.entries.associate { (letter, code) -> code to letter }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_morse_code)

        btnBack = findViewById(R.id.btn_back)
        etInput = findViewById(R.id.et_morse_input)
        btnToMorse = findViewById(R.id.btn_to_morse)
        btnToText = findViewById(R.id.btn_to_text)
        tvOutput = findViewById(R.id.tv_morse_output)
        btnCopy = findViewById(R.id.btn_copy_morse)

        btnBack.setOnClickListener { finish() }
        btnToMorse.setOnClickListener { show(toMorse(etInput.text.toString())) }
        btnToText.setOnClickListener { show(toText(etInput.text.toString())) }
        btnCopy.setOnClickListener { copyOutput() }
    }

    /**
     * Characters without a code (such as Bangla letters) are left out.
     */
    private fun toMorse(text: String): String =
        text.trim().uppercase().split(Regex("\\s+"))
            .map { word -> word.mapNotNull { CODES[it] }.joinToString(" ") }
            .filter { it.isNotEmpty() }
            .joinToString(" / ")

    /**
     * Words are split at "/", letters at spaces; a code that stands for no letter reads as "?".
     */
    private fun toText(morse: String): String =
        morse.trim().split(Regex("\\s*/\\s*"))
            .map { word -> word.split(Regex("\\s+")).filter { it.isNotEmpty() }.map { LETTERS[it] ?: '?' }.joinToString("") }
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    private fun show(result: String) {
        if (result.isEmpty()) {
            Toast.makeText(this, "Please enter text or Morse code", Toast.LENGTH_SHORT).show()
        }
        tvOutput.text = result
    }

    private fun copyOutput() {
        val output = tvOutput.text.toString()
        if (output.isEmpty()) {
            Toast.makeText(this, "Nothing to copy", Toast.LENGTH_SHORT).show()
            return
        }
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Morse Code", output))
        Toast.makeText(this, "Copied to clipboard!", Toast.LENGTH_SHORT).show()
    }
}
