package com.quanevo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Turns a name into stylized versions as it is typed: Unicode letter styles, combining marks and
 * decorations around it. Each row copies its own version.
 */
class NickNameGeneratorActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var etName: EditText
    private lateinit var tvEmpty: TextView
    private lateinit var llStyles: LinearLayout

    companion object {
        /**
         * Each style gives the code points of its 'A' and 'a'; the other Latin letters follow in
         * order. Digits and any other character are kept as typed.
         */
        private val LETTER_STYLES = listOf(
            "Bold" to intArrayOf(0x1D400, 0x1D41A),
            "Bold Italic" to intArrayOf(0x1D468, 0x1D482),
            "Bold Script" to intArrayOf(0x1D4D0, 0x1D4EA),
            "Bold Fraktur" to intArrayOf(0x1D56C, 0x1D586),
            "Sans Bold" to intArrayOf(0x1D5D4, 0x1D5EE),
            "Monospace" to intArrayOf(0x1D670, 0x1D68A),
            "Circled" to intArrayOf(0x24B6, 0x24D0),
            "Fullwidth" to intArrayOf(0xFF21, 0xFF41)
        )

        /** A combining mark drawn over or under every character but spaces. */
        private val MARKS = listOf("Strikethrough" to '\u0336', "Underline" to '\u0332')

        /** "%s" stands for the name. */
        private val DECORATIONS = listOf(
            "꧁༺ %s ༻꧂", "★彡 %s 彡★", "『%s』", "✿ %s ✿", "•´¯`•. %s .•´¯`•", "▄︻デ %s ══━一"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nickname_generator)

        btnBack = findViewById(R.id.btn_back)
        etName = findViewById(R.id.et_nickname_name)
        tvEmpty = findViewById(R.id.tv_nickname_empty)
        llStyles = findViewById(R.id.ll_nickname_styles)

        btnBack.setOnClickListener { finish() }
        etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                showStyles(s?.toString()?.trim() ?: "")
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun styled(name: String): List<Pair<String, String>> {
        val letters = LETTER_STYLES.map { (label, start) ->
            label to buildString {
                for (c in name) when (c) {
                    in 'A'..'Z' -> appendCodePoint(start[0] + (c - 'A'))
                    in 'a'..'z' -> appendCodePoint(start[1] + (c - 'a'))
                    else -> append(c)
                }
            }
        }
        val marked = MARKS.map { (label, mark) ->
            label to name.map { if (it.isWhitespace()) "$it" else "$it$mark" }.joinToString("")
        }
        val decorated = DECORATIONS.map { "Decorated" to it.format(name) }
        return letters + marked + decorated
    }

    /**
     * Rebuilds the whole list; a blank name shows the empty hint instead.
     */
    private fun showStyles(name: String) {
        llStyles.removeAllViews()
        tvEmpty.visibility = if (name.isEmpty()) View.VISIBLE else View.GONE
        if (name.isEmpty()) return
        for ((label, nickname) in styled(name)) {
            val row = layoutInflater.inflate(R.layout.item_nickname, llStyles, false)
            row.findViewById<TextView>(R.id.tv_nickname_style).text = label
            row.findViewById<TextView>(R.id.tv_nickname_text).text = nickname
            row.findViewById<View>(R.id.btn_copy_nickname).setOnClickListener { copy(nickname) }
            llStyles.addView(row)
        }
    }

    private fun copy(nickname: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Nickname", nickname))
        Toast.makeText(this, "Copied: $nickname", Toast.LENGTH_SHORT).show()
    }
}
