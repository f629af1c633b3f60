/*
 * Lets the user pick a PDF, pulls its text into an editable field and saves the edited text as an
 * HTML document that Word can open. A pick result goes to processPdf, which runs
 * extractTextFromPdfUri on the IO dispatcher. That method tries PDFBox text first, passes it
 * through either a Bijoy-to-Unicode conversion or NFC normalization, and falls back to OCR of
 * rendered pages when too little text comes out. Three layouts are switched like a state machine
 * by the show*State methods. The save launcher hands its URI to writeWordFile, which reads the
 * field text, so the user's edits are what get written.
 */
package com.quanevo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.tasks.Tasks
import com.google.android.material.button.MaterialButton
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper

import java.text.Normalizer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PdfToWordActivity : AppCompatActivity() {

    private lateinit var btnSelectPdf: MaterialButton
    private lateinit var btnExportWord: MaterialButton
    private lateinit var btnCancelResult: MaterialButton
    private lateinit var btnBack: ImageButton

    private lateinit var layoutSelectState: LinearLayout
    private lateinit var layoutProgressState: LinearLayout
    private lateinit var layoutResultState: LinearLayout

    private lateinit var tvProgressStatus: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var etExtractedText: EditText

    private var selectedPdfUri: Uri? = null
    /**
     * Holds the last successful extraction and is cleared by showSelectState; saving reads the
     * EditText instead, so this value is not what gets written.
     */
    private var extractedTextContent: String = ""

    // =====================================================================
    // Bijoy (ASCII → Unicode) mapping table
    // =====================================================================
    private val bijoyToUnicodeMap = mapOf(
        // ── Uppercase ───────────────────────────────────────────────────
        "A"  to "আ",   "B"  to "ব",    "C"  to "ণ",    "D"  to "দ",
        "E"  to "ে",    "F"  to "ফ",    "G"  to "গ",    "H"  to "হ",
        "I"  to "ই",    "J"  to "জ",    "K"  to "ক",    "L"  to "ল",
        "M"  to "ম",    "N"  to "ন",    "O"  to "ো",    "P"  to "প",
        "Q"  to "ঙ",    "R"  to "র",    "S"  to "স",    "T"  to "ত",
        "U"  to "ু",    "V"  to "ভ",    "W"  to "ও",    "X"  to "ে",
        "Y"  to "\u09AF\u09BC",   "Z"  to "য",

        // ── Lowercase ───────────────────────────────────────────────────
        "a"  to "া",    "b"  to "ব",    "c"  to "ক",    "d"  to "দ",
        "e"  to "ে",    "f"  to "ফ",    "g"  to "গ",    "h"  to "হ",
        "i"  to "ি",    "j"  to "জ",    "k"  to "ক",    "l"  to "ল",
        "m"  to "ম",    "n"  to "ন",    "o"  to "ো",    "p"  to "প",
        "q"  to "চ",    "r"  to "র",    "s"  to "স",    "t"  to "ত",
        "u"  to "ু",    "v"  to "ভ",    "w"  to "ো",    "x"  to "ঃ",
        "y"  to "\u09AF\u09BC",   "z"  to "জ",

        // ── Numbers (Bijoy → Bangla digits) ────────────────────────────
        "0"  to "০", "1"  to "১", "2"  to "২", "3"  to "৩", "4"  to "৪",
        "5"  to "৫", "6"  to "৬", "7"  to "৭", "8"  to "৮", "9"  to "৯",

        // ── Special / punctuation characters ────────────────────────────
        "!"  to "!",    "."  to "।",    ","  to ",",    "?"  to "?",
        ";"  to ";",    ":"  to ":",    "\"" to "\"",   "'"  to "'",
        "-"  to "-",    "("  to "(",    ")"  to ")",    "["  to "[",
        "]"  to "]",    "`"  to "্",    "~"  to "ঁ",    "@"  to "ঞ",
        "#"  to "ঋ",    "$"  to "৳",    "%"  to "%",    "^"  to "ঐ",
        "&"  to "ঔ",    "*"  to "ও",    "+"  to "+",    "="  to "=",
        "|"  to "ই",    "\\" to "ঢ",    "/"  to "ণ",    "<"  to "\u200C",
        ">"  to "\u200D",   "{"  to "ড",    "}"  to "ঢ"
    )

    // ── Bijoy vowel-sign reordering ──────────────────────────────────────
    // In Bijoy, "i" (ি kar) appears BEFORE the consonant in the stream.
    // Same for "e"/"E"/"X" (ে kar). We must move these after the next char.
    private val bijoyVisualPrefix = setOf("i", "E", "e", "X")

    // ── Activity Result Launchers ────────────────────────────────────────

    private val selectPdfLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // A RESULT_OK with no data URI is ignored, leaving whatever state is currently on
            // screen.
            val uri = result.data?.data ?: return@registerForActivityResult
            processPdf(uri)
        }
    }

    /**
     * Receives the destination chosen in the create-document picker started by the export button.
     */
    private val saveWordLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // As with the pick launcher, a missing URI means nothing is written and no message is
            // shown.
            val uri = result.data?.data ?: return@registerForActivityResult
            writeWordFile(uri)
        }
    }

    // ── Lifecycle ────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_to_word)

        // PDFBox needs its resources initialized with a context before PDDocument.load; a failure
        // here is only logged, so loading problems later surface as an empty PDFBox result and the
        // OCR fallback.
        try { PDFBoxResourceLoader.init(applicationContext) } catch (e: Exception) { e.printStackTrace() }

        // Clearing APPEARANCE_LIGHT_STATUS_BARS on API 30+, and the legacy flag below on every
        // version, makes status bar icons draw light over the transparent bar.
        window.statusBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        }
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // initViews must run before setupListeners, because the listeners reference the lateinit
        // views and would throw if they were not yet assigned.
        initViews()
        setupListeners()
    }

    private fun initViews() {
        layoutSelectState   = findViewById(R.id.layout_select_state)
        layoutProgressState = findViewById(R.id.layout_progress_state)
        layoutResultState   = findViewById(R.id.layout_result_state)
        btnSelectPdf        = findViewById(R.id.btn_select_pdf)
        btnCancelResult     = findViewById(R.id.btn_cancel_result)
        btnExportWord       = findViewById(R.id.btn_export_word)
        btnBack             = findViewById(R.id.btn_back)
        tvProgressStatus    = findViewById(R.id.tv_progress_status)
        progressBar         = findViewById(R.id.progress_bar)
        etExtractedText     = findViewById(R.id.et_extracted_text)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }
        btnSelectPdf.setOnClickListener {
            // CATEGORY_OPENABLE limits the picker to URIs that openInputStream and
            // openFileDescriptor can open, which both extraction paths rely on.
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "application/pdf"
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            selectPdfLauncher.launch(intent)
        }
        btnCancelResult.setOnClickListener { showSelectState() }
        btnExportWord.setOnClickListener {
            // The MIME type and .doc title are only suggestions to the picker; the bytes written
            // are HTML that Word reads as a document.
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "application/msword"
                putExtra(Intent.EXTRA_TITLE, "converted_document.doc")
            }
            saveWordLauncher.launch(intent)
        }
    }

    /**
     * Besides switching layouts, this discards the previous result, so cancel, a finished save and
     * every error path start over from an empty field.
     */
    private fun showSelectState() {
        layoutSelectState.visibility   = View.VISIBLE
        layoutProgressState.visibility = View.GONE
        layoutResultState.visibility   = View.GONE
        extractedTextContent = ""
        etExtractedText.setText("")
    }

    /**
     * While this layout is visible, the extraction code updates tvProgressStatus from the IO
     * thread through runOnUiThread.
     */
    private fun showProgressState(statusText: String) {
        layoutSelectState.visibility   = View.GONE
        layoutProgressState.visibility = View.VISIBLE
        layoutResultState.visibility   = View.GONE
        tvProgressStatus.text = statusText
    }

    /**
     * Only the field is filled here; callers that need extractedTextContent set it themselves.
     */
    private fun showResultState(text: String) {
        layoutSelectState.visibility   = View.GONE
        layoutProgressState.visibility = View.GONE
        layoutResultState.visibility   = View.VISIBLE
        etExtractedText.setText(text)
    }

    // ── Core PDF Processing ──────────────────────────────────────────────

    private fun processPdf(uri: Uri) {
        selectedPdfUri = uri
        showProgressState("Opening PDF file...")

        // lifecycleScope cancels the job if the activity is destroyed. The blocking PDF and OCR
        // work runs in withContext(Dispatchers.IO), and the code after it resumes on the main
        // thread, where the Toasts and view changes are allowed.
        lifecycleScope.launch {
            try {
                val text = withContext(Dispatchers.IO) {
                    extractTextFromPdfUri(uri)
                }

                // Whitespace-only output, such as OCR of blank pages giving only the "\n\n"
                // separators, counts as no text.
                if (text.trim().isEmpty()) {
                    Toast.makeText(this@PdfToWordActivity,
                        "No text could be extracted from this PDF.", Toast.LENGTH_LONG).show()
                    showSelectState()
                } else {
                    extractedTextContent = text
                    showResultState(text)
                }
            } catch (e: Exception) {
                // PDFBox failures are caught inside extractTextFromPdfUri, so exceptions reaching
                // here come from later steps such as opening or rendering the file for OCR.
                e.printStackTrace()
                Toast.makeText(this@PdfToWordActivity,
                    "Error parsing PDF: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                showSelectState()
            }
        }
    }

    /**
     * PDFBox background extraction. Runs on Dispatchers.IO.
     * Call ONLY from inside a withContext(Dispatchers.IO) block.
     */
    fun extractTextFromPdfUri(uri: Uri): String {
        // Staying empty when the stream is null or loading throws sends the method straight to the
        // OCR fallback.
        var extractedText = ""
        try {
            contentResolver.openInputStream(uri)?.use { inputStream ->
                PDDocument.load(inputStream).use { document ->
                    val stripper = PDFTextStripper()
                    // A null result from getText is treated like an empty document.
                    extractedText = stripper.getText(document) ?: ""
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (extractedText.isNotBlank()) {
            // Detect encoding type
            val bangla  = extractedText.count { it.code in 0x0980..0x09FF }
            // This count includes spaces, so the ascii > 20 test below is met by about 21
            // printable characters of any kind.
            val ascii   = extractedText.count { it.code in 32..126 }
            // English prose is full of its short common words, which Bijoy-encoded Bangla doesn't
            // form: text where at least one word in ten is one of them is English.
            val words = extractedText.split(Regex("[^A-Za-z]+")).filter { it.isNotEmpty() }
            val commonEnglishWords = setOf("the", "and", "of", "a", "is", "for", "with", "that")
            val englishWords = words.count { it.lowercase() in commonEnglishWords }
            // Heuristic for Bijoy text: fewer than 5 characters in the Bengali block
            // (U+0980–U+09FF), more than 20 printable ASCII characters, and not English. Text with
            // 5 or more Bangla characters is only NFC-normalized.
            val isBijoy = bangla < 5 && ascii > 20 && englishWords * 10 < words.size

            // Example: 0 Bangla characters, 180 printable ASCII characters and 30 words, 1 of them
            // "the", gives 1*10 = 10 < 30, so the text is Bijoy; with 3 such words, 30 < 30 fails
            // and the text is only normalized.
            val processed = if (isBijoy) {
                // This method runs on an IO thread, so the label change is posted to the main
                // thread and conversion continues without waiting for it.
                runOnUiThread {
                    tvProgressStatus.text = "Converting Bijoy encoding to Unicode..."
                }
                convertBijoyToUnicode(extractedText)
            } else {
                // NFC recombines decomposed sequences, so already-Unicode text gets a consistent
                // form.
                Normalizer.normalize(extractedText, Normalizer.Form.NFC)
            }

            // Trimmed output of 15 characters or fewer is thrown away and OCR replaces it
            // entirely; for example, 16 characters are kept and 15 are not.
            if (processed.trim().length > 15) return processed
        }

        // Fallback: ML Kit OCR
        return extractTextViaOcr(uri)
    }

    // ── Bijoy → Unicode conversion ───────────────────────────────────────

    /**
     * Converts Bijoy ASCII-encoded text to Unicode Bangla.
     * Handles the special case where "i" (ি) appears BEFORE the consonant
     * in the represented text stream and needs to be reordered after it.
     */
    private fun convertBijoyToUnicode(bijoyText: String): String {
        val result = StringBuilder()
        // Every line, the last one included, gets a "\n" appended, so "ab\ncd" comes out with a
        // trailing newline that the input did not have.
        val lines = bijoyText.split("\n")

        for (line in lines) {
            // Splitting on a single space keeps runs of spaces as empty words, and rejoining with
            // one space between words restores the original spacing.
            val words = line.split(" ")
            for ((wi, word) in words.withIndex()) {
                // First pass: map every character independently
                val mapped = word.map { char ->
                    bijoyToUnicodeMap[char.toString()] ?: char.toString()
                }

                // Second pass: handle Bijoy's visual dependent-vowel prefix
                // In Bijoy the vowel sign for ি (kar = "i") is typed BEFORE
                // the consonant, so we need to move it AFTER.
                // Similarly for ে (kar = "e"/"E"/"X").
                val fixed = fixBijoyVowelOrder(word, mapped)
                // Only fixed is used; mapped feeds fixBijoyVowelOrder for positions that are not
                // reordered.
                result.append(fixed)

                if (wi < words.size - 1) result.append(" ")
            }
            result.append("\n")
        }

        // NFC-normalize the final Bangla string
        return Normalizer.normalize(result.toString(), Normalizer.Form.NFC)
    }

    /**
     * Fix Bijoy vowel-sign positions.
     * In Bijoy ANSI encoding, ি (the "i" kar) is keyed before the base
     * consonant. In our mapped output we need it after the consonant.
     *
     * Strategy: operate on the raw Bijoy string (before mapping).
     * When we see a prefix vowel sign type i/E/e/X, move it to
     * after the NEXT character's mapped output.
     */
    private fun fixBijoyVowelOrder(originalWord: String, mapped: List<String>): String {
        // Example: "ik" sees the prefix "i" with a following "k", appends the mapping of "k" and
        // then the ি sign, and skips both, giving কি. Only the single next character moves ahead
        // of the sign, and a prefix in the last position is mapped where it stands.
        val result = StringBuilder()
        var i = 0
        while (i < originalWord.length) {
            val ch = originalWord[i].toString()
            if (ch in bijoyVisualPrefix && i + 1 < originalWord.length) {
                // Grab the NEXT character's mapped counterpart
                val vowelSign = bijoyToUnicodeMap[ch] ?: ch
                val nextMapped = bijoyToUnicodeMap[originalWord[i + 1].toString()]
                    ?: originalWord[i + 1].toString()
                result.append(nextMapped)  // consonant first
                result.append(vowelSign)   // vowel sign second (correct order)
                i += 2
            } else {
                // mapped has one entry per character of the word, so index i lines up with
                // originalWord; the getOrElse fallback keeps the raw character if it does not.
                result.append(mapped.getOrElse(i) { ch })
                i++
            }
        }
        return result.toString()
    }

    // ── OCR extraction via ML Kit ────────────────────────────────────────

    private fun extractTextViaOcr(uri: Uri): String {
        val fullText = StringBuilder()
        var pfd: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        // The recognizer is created before the try so the finally block can close it on every
        // exit.
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

        try {
            // A null descriptor returns an empty string, which processPdf reports as no text
            // extracted.
            pfd = contentResolver.openFileDescriptor(uri, "r") ?: return ""
            renderer = PdfRenderer(pfd)

            val pageCount = renderer.pageCount
            for (i in 0 until pageCount) {
                runOnUiThread {
                    tvProgressStatus.text = "Running OCR on page ${i + 1} of $pageCount..."
                }
                val page   = renderer.openPage(i)
                // Rendering at twice the page size gives OCR more pixels; a 612x792 page becomes a
                // 1224x1584 ARGB_8888 bitmap, about 7.8 MB.
                val scale  = 2.0f
                val bitmap = Bitmap.createBitmap(
                    (page.width * scale).toInt(), (page.height * scale).toInt(),
                    Bitmap.Config.ARGB_8888
                )
                // Page content is drawn over the existing pixels, so areas it leaves untouched
                // would stay transparent without this white fill.
                Canvas(bitmap).drawColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // PdfRenderer allows only one open page at a time, so the page is closed before
                // the next iteration opens another.
                page.close()

                val image      = InputImage.fromBitmap(bitmap, 0)
                // Tasks.await blocks this IO thread until recognition finishes, which keeps pages
                // in order; it must not be called on the main thread.
                val resultText = Tasks.await(recognizer.process(image))
                // A blank line separates the text of consecutive pages.
                fullText.append(resultText.text).append("\n\n")
                // Freeing each page's bitmap before the next allocation keeps only one large
                // bitmap alive at a time.
                bitmap.recycle()
            }
        } finally {
            // Each close has its own try, so one failure does not prevent the others from being
            // closed.
            try { renderer?.close() } catch (_: Exception) {}
            try { pfd?.close()      } catch (_: Exception) {}
            try { recognizer.close() } catch (_: Exception) {}
        }

        return fullText.toString()
    }

    // ── Word file writing ────────────────────────────────────────────────

    private fun writeWordFile(uri: Uri) {
        // The field is read on the main thread before the coroutine starts, so later edits are not
        // picked up and the same text can be restored on failure.
        val userEditedText = etExtractedText.text.toString()
        lifecycleScope.launch {
            showProgressState("Saving Word document...")
            val success = withContext(Dispatchers.IO) {
                try {
                    contentResolver.openOutputStream(uri)?.use { out ->
                        out.write(buildRtfDocument(userEditedText).toByteArray(Charsets.UTF_8))
                    }
                    true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }
            if (success) {
                Toast.makeText(this@PdfToWordActivity,
                    "Word document saved successfully!", Toast.LENGTH_LONG).show()
                // After a successful save the screen returns to selection, which also clears the
                // field.
                showSelectState()
            } else {
                Toast.makeText(this@PdfToWordActivity,
                    "Failed to save document.", Toast.LENGTH_LONG).show()
                // On failure the edited text is put back into the result view, so the user can
                // retry without losing changes.
                showResultState(userEditedText)
            }
        }
    }

    /**
     * Builds a Word-compatible HTML document. Specifies charset=utf-8
     * explicitly on the http-equiv meta, and forces direction:ltr +
     * unicode-bidi.
     */
    fun buildRtfDocument(text: String): String {
        // "&" is escaped first so that the entities added by the later replacements are not
        // escaped again. With this order, "<" becomes "&lt;" and not "&amp;lt;".
        val escaped = text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .split("\n")
            .joinToString("\n") { line ->
                if (line.isBlank()) "<p>&nbsp;</p>"
                else "<p>$line</p>"
            }

        // Each input line becomes its own <p>, and blank lines hold &nbsp; so they keep their
        // height; "a<b\n\nc" becomes <p>a&lt;b</p>, <p>&nbsp;</p>, <p>c</p>. The conditional
        // comment block is read only by Word, which opens the file in Print view at 100%, and
        // lang="BN" marks the body as Bangla.
        return """
            <html xmlns:o='urn:schemas-microsoft-com:office:office'
                  xmlns:w='urn:schemas-microsoft-com:office:word'
                  xmlns='http://www.w3.org/TR/REC-html40'>
            <head>
                <meta charset="UTF-8">
                <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
                <title>Converted Document</title>
                <!--[if gte mso 9]>
                <xml>
                  <w:WordDocument>
                    <w:View>Print</w:View>
                    <w:Zoom>100</w:Zoom>
                  </w:WordDocument>
                </xml>
                <![endif]-->
                <style>
                  @charset "UTF-8";
                  body {
                    font-family: 'SolaimanLipi', 'Kalpurush', 'Vrinda', 'Nirmala UI', 'Arial Unicode MS', Arial, sans-serif;
                    font-size: 12pt;
                    line-height: 1.6;
                    direction: ltr;
                    unicode-bidi: normal;
                  }
                  p {
                    margin: 6pt 0;
                    mso-line-height-alt: 150%;
                    mso-pagination: widow-orphan;
                  }
                </style>
            </head>
            <body lang="BN">
                $escaped
            </body>
            </html>
        """.trimIndent()
    }
}
