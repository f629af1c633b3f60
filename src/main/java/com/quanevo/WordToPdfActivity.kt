/*
 * Lets the user pick a Word or HTML document, turns it into an HTML string off the main thread,
 * shows that HTML in a WebView and hands the WebView to the system print framework so it can be
 * saved as a PDF. The select button opens a document picker, and its result handler records the
 * file name and starts processWordFile. processWordFile picks a parser by extension and then
 * switches to the preview panel, or back to the select panel with a toast. currentHtmlContent is
 * set only after a successful parse and is cleared by showSelectState, and exportToPdf refuses to
 * run while it is blank. Each show* method leaves one of the three layout panels visible and hides
 * the other two.
 */
package com.quanevo

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton

import java.io.StringReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WordToPdfActivity : AppCompatActivity() {

    // ── Views ────────────────────────────────────────────────────────────────
    private lateinit var layoutSelectState:   LinearLayout
    private lateinit var layoutProgressState: LinearLayout
    private lateinit var layoutPreviewState:  LinearLayout
    private lateinit var btnBack:             ImageButton
    private lateinit var btnSelectWord:       MaterialButton
    private lateinit var btnCancelPreview:    MaterialButton
    private lateinit var btnConvertPdf:       MaterialButton
    private lateinit var tvProgressStatus:    TextView
    private lateinit var tvFileName:          TextView
    private lateinit var webPreview:          WebView

    // ── State ─────────────────────────────────────────────────────────────────
    private var currentHtmlContent = ""
    /**
     * The picked file's display name. The preview title, the choice of parser and the print job
     * name all come from it.
     */
    private var currentFileName    = "document"

    // ── Activity Result Launchers ─────────────────────────────────────────────
    private val selectWordLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // A picker result with no URI returns quietly, and a cancelled picker (not RESULT_OK)
            // does nothing, so the select panel stays on screen.
            val uri = result.data?.data ?: return@registerForActivityResult
            // Falls back from the provider's display name to the URI's last path segment, then to
            // "document".
            currentFileName = getFileNameFromUri(uri) ?: "document"
            // currentFileName must be set before this call because the extension in name decides
            // which parser runs.
            processWordFile(uri, currentFileName)
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_word_to_pdf)

        // Transparent status bar with light icons
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // On API 30 and above, passing 0 as the value with the light-status-bar mask clears that
        // appearance, so status bar icons are drawn light.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController
                ?.setSystemBarsAppearance(
                    0,
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
        }
        // The legacy flag is cleared on every API level by and-ing with its inverse, which gives
        // older versions the same light icons.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility and
                android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // initViews must run first, because setupWebView and setupListeners read the lateinit view
        // fields and would throw UninitializedPropertyAccessException otherwise.
        initViews()
        setupWebView()
        setupListeners()
    }

    private fun initViews() {
        layoutSelectState   = findViewById(R.id.layout_select_state)
        layoutProgressState = findViewById(R.id.layout_progress_state)
        layoutPreviewState  = findViewById(R.id.layout_preview_state)
        btnBack             = findViewById(R.id.btn_back)
        btnSelectWord       = findViewById(R.id.btn_select_word)
        btnCancelPreview    = findViewById(R.id.btn_cancel_preview)
        btnConvertPdf       = findViewById(R.id.btn_convert_pdf)
        tvProgressStatus    = findViewById(R.id.tv_progress_status)
        tvFileName          = findViewById(R.id.tv_file_name)
        webPreview          = findViewById(R.id.web_preview)
    }

    private fun setupWebView() {
        webPreview.settings.apply {
            // Scripts inside loaded HTML do not run, including HTML passed through unchanged by
            // readRawText or parseDOC.
            javaScriptEnabled  = false
            builtInZoomControls = true
            displayZoomControls = false
            setSupportZoom(true)
            defaultFontSize    = 14
        }
        webPreview.setBackgroundColor(android.graphics.Color.WHITE)
        // Returning true cancels every navigation, so the WebView keeps the loaded document, which
        // is also what the print adapter later prints.
        webPreview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?, request: WebResourceRequest?
            ) = true  // block all link navigation
        }
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        btnSelectWord.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                // The broad type together with EXTRA_MIME_TYPES asks the picker to offer only
                // .doc, .docx and HTML files.
                type = "*/*"
                putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf(
                        "application/msword",
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                        "text/html"
                    )
                )
                // Limits results to URIs that openInputStream can read, which every parser here
                // depends on.
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            selectWordLauncher.launch(intent)
        }

        btnCancelPreview.setOnClickListener {
            showSelectState()
        }

        btnConvertPdf.setOnClickListener {
            exportToPdf()
        }
    }

    // ── State Management ──────────────────────────────────────────────────────
    private fun showSelectState() {
        layoutSelectState.visibility   = View.VISIBLE
        layoutProgressState.visibility = View.GONE
        layoutPreviewState.visibility  = View.GONE
        // Clearing the HTML here is what makes exportToPdf refuse after the user cancels a
        // preview.
        currentHtmlContent             = ""
    }

    private fun showProgressState(msg: String) {
        layoutSelectState.visibility   = View.GONE
        layoutProgressState.visibility = View.VISIBLE
        layoutPreviewState.visibility  = View.GONE
        tvProgressStatus.text          = msg
    }

    private fun showPreviewState(html: String, name: String) {
        layoutSelectState.visibility   = View.GONE
        layoutProgressState.visibility = View.GONE
        layoutPreviewState.visibility  = View.VISIBLE
        tvFileName.text                = name
        // With a null base URL, relative links or images in the HTML have nothing to resolve
        // against.
        webPreview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    // ── Word → HTML Conversion ────────────────────────────────────────────────
    private fun processWordFile(uri: Uri, name: String) {
        showProgressState("Reading document...")
        // The coroutine runs on the main dispatcher and is cancelled if the activity is destroyed.
        // Only the parse moves to IO, so the view updates below run on the main thread.
        lifecycleScope.launch {
            val html = withContext(Dispatchers.IO) { parseWordToHtml(uri, name) }
            // Both null (unreadable or exception) and blank output count as failure.
            if (html.isNullOrBlank()) {
                Toast.makeText(
                    this@WordToPdfActivity,
                    "Could not read the document. Please try a .docx file.",
                    Toast.LENGTH_LONG
                ).show()
                showSelectState()
            } else {
                currentHtmlContent = html
                showPreviewState(html, name)
            }
        }
    }

    /**
     * Chooses a reader by lowercase extension. For example, "Report.DOC" goes to parseDOC,
     * "a.docx" to parseDOCX and "page.htm" to readRawText. A name with no known extension tries
     * DOCX first and falls back to DOC when that returns null. An exception from any reader ends
     * the whole call with null.
     */
    private fun parseWordToHtml(uri: Uri, name: String): String? {
        return try {
            when {
                name.lowercase().endsWith(".doc") &&
                !name.lowercase().endsWith(".docx") -> parseDOC(uri)
                name.lowercase().endsWith(".docx")  -> parseDOCX(uri)
                name.lowercase().endsWith(".htm") ||
                name.lowercase().endsWith(".html")  -> readRawText(uri)
                else -> parseDOCX(uri) ?: parseDOC(uri)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // ── DOCX Parser (XML-based) ───────────────────────────────────────────────
    private fun parseDOCX(uri: Uri): String? {
        // Streams the zip entries until it reaches word/document.xml and reads only that entry.
        // Styles, images and other parts are ignored.
        val htmlBuilder = StringBuilder()
        val stream = contentResolver.openInputStream(uri) ?: return null

        stream.use { inputStream ->
            val zip = java.util.zip.ZipInputStream(inputStream)
            var entry = zip.nextEntry
            var found = false

            while (entry != null) {
                if (entry.name == "word/document.xml") {
                    found = true
                    // readBytes on a ZipInputStream reads only up to the end of the current entry.
                    val xml = zip.readBytes().toString(Charsets.UTF_8)
                    htmlBuilder.append(parseDocumentXmlToHtml(xml))
                    break
                }
                zip.closeEntry()
                entry = zip.nextEntry
            }
            // Returning inside use still closes the stream. A zip without word/document.xml gives
            // null.
            if (!found) return null
        }

        val body = htmlBuilder.toString()
        // A document with no paragraphs produces blank output and is reported as unreadable.
        if (body.isBlank()) return null
        return wrapHtml(body)
    }

    /**
     * A single pass over pull-parser events that keeps paragraph, run and bold/italic flags and
     * adds one <p> for each w:p. Tag names are matched with their "w:" prefix as raw names. For
     * example, <w:p><w:r><w:rPr><w:b/></w:rPr><w:t>Hi</w:t></w:r></w:p> becomes
     * "<p><strong>Hi</strong></p>". A parse error stops the loop, and the paragraphs finished
     * before it are still returned.
     */
    private fun parseDocumentXmlToHtml(xml: String): String {
        val sb = StringBuilder()
        try {
            val factory = org.xmlpull.v1.XmlPullParserFactory.newInstance()
            val parser  = factory.newPullParser()
            parser.setInput(StringReader(xml))

            var inParagraph = false
            var inRun       = false
            var bold        = false
            var italic      = false
            var currentPara = StringBuilder()

            var eventType = parser.eventType
            while (eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    org.xmlpull.v1.XmlPullParser.START_TAG -> {
                        val tag = parser.name ?: ""
                        when (tag) {
                            "w:p"  -> { inParagraph = true; currentPara = StringBuilder(); bold = false; italic = false }
                            "w:r"  -> { inRun = true }
                            "w:b"  -> bold   = true
                            "w:i"  -> italic = true
                            "w:br" -> if (inParagraph) currentPara.append("<br>")
                            "w:t"  -> if (inParagraph && inRun) {
                                // nextText() leaves the parser on the w:t end tag. Reading the
                                // event back and skipping the loop's next() keeps eventType in
                                // step with the parser. Escaping & first stops the entities added
                                // after it from being escaped twice, e.g. "a<b&c" becomes
                                // "a&lt;b&amp;c".
                                var text = parser.nextText()
                                    .replace("&","&amp;")
                                    .replace("<","&lt;")
                                    .replace(">","&gt;")
                                // Italic wraps after bold, so a run with both flags becomes
                                // <em><strong>text</strong></em>.
                                if (bold)   text = "<strong>$text</strong>"
                                if (italic) text = "<em>$text</em>"
                                currentPara.append(text)
                                eventType = parser.eventType
                                continue
                            }
                        }
                    }
                    org.xmlpull.v1.XmlPullParser.END_TAG -> {
                        val tag = parser.name ?: ""
                        when {
                            // Formatting resets at the end of each run, so the next run does not
                            // inherit bold or italic.
                            tag == "w:r" -> { inRun = false; bold = false; italic = false }
                            tag == "w:p" -> {
                                if (inParagraph) {
                                    val para = currentPara.toString()
                                    // An empty paragraph becomes a non-breaking space so blank
                                    // lines keep their height.
                                    sb.append(if (para.isBlank()) "<p>&nbsp;</p>" else "<p>$para</p>")
                                }
                                inParagraph = false
                            }
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return sb.toString()
    }

    // ── DOC Parser ────────────────────────────────────────────────────────────
    private fun parseDOC(uri: Uri): String? {
        // Reads the whole file into memory as UTF-8 text.
        val stream = contentResolver.openInputStream(uri) ?: return null
        val raw    = stream.use { it.readBytes().toString(Charsets.UTF_8) }
        // A binary Word 97-2003 file holds NUL bytes, which no text or HTML file does. It can't be
        // read here, so null reports that instead of showing its bytes as text.
        if ('\u0000' in raw) return null
        // Text that begins with '<' is returned as HTML without wrapping. Any other text has its
        // angle brackets escaped and is shown in a <pre> block inside the standard page.
        return if (raw.trimStart().startsWith("<")) raw
               else wrapHtml("<pre>${raw.replace("<","&lt;").replace(">","&gt;")}</pre>")
    }

    // ── Raw Text Read ─────────────────────────────────────────────────────────
    private fun readRawText(uri: Uri): String? {
        // Returns the file unchanged and not wrapped, or null when the stream cannot be opened.
        return contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private fun getFileNameFromUri(uri: Uri): String? {
        var name: String? = null
        // Reads DISPLAY_NAME from the first row. getColumnIndex gives -1 when the provider lacks
        // that column, and the check skips it.
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) name = c.getString(idx)
            }
        }
        // lastPathSegment can itself be null, and the caller then uses "document".
        return name ?: uri.lastPathSegment
    }

    /**
     * trimIndent strips the shared indentation. The body string is placed as-is inside <body>, and
     * the font list is tried left to right.
     */
    private fun wrapHtml(body: String) = """
        <!DOCTYPE html>
        <html>
        <head>
            <meta charset="UTF-8">
            <meta name="viewport" content="width=device-width, initial-scale=1.0">
            <style>
                body {
                    font-family: 'SolaimanLipi','Kalpurush','Vrinda','Nirmala UI','Arial Unicode MS',Arial,sans-serif;
                    font-size: 13pt;
                    line-height: 1.7;
                    margin: 20px 24px;
                    color: #1a1a1a;
                    direction: ltr;
                    unicode-bidi: normal;
                }
                p  { margin: 6pt 0; }
                h1,h2,h3 { color: #111; margin: 12pt 0 6pt; }
                pre { white-space: pre-wrap; word-wrap: break-word; }
                strong { font-weight: bold; }
                em { font-style: italic; }
            </style>
        </head>
        <body>$body</body>
        </html>
    """.trimIndent()

    // ── Export PDF ────────────────────────────────────────────────────────────
    private fun exportToPdf() {
        // The HTML is non-blank only after a successful parse, so this also blocks exports from a
        // cancelled or failed load.
        if (currentHtmlContent.isBlank()) {
            Toast.makeText(this, "No document loaded.", Toast.LENGTH_SHORT).show()
            return
        }

        val printManager = getSystemService(PRINT_SERVICE) as PrintManager
        // substringBeforeLast returns the whole string when there is no dot. "report.docx" gives
        // "report", while ".docx" gives "" and falls back to "document".
        var baseName = currentFileName.substringBeforeLast(".")
        if (baseName.isBlank()) baseName = "document"
        val jobName      = baseName
        // The adapter prints whatever the WebView currently shows, which is the preview loaded by
        // showPreviewState, and suggests "<name>.pdf" as the file name.
        val printAdapter = webPreview.createPrintDocumentAdapter("$jobName.pdf")

        // A4, 600 dpi and no margins are only the starting settings, and the print dialog can
        // change them.
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()

        // Opens the system print dialog. No file is written here, which is why the toast tells the
        // user to pick the Save as PDF printer.
        printManager.print(jobName, printAdapter, attributes)
        Toast.makeText(this, "Choose 'Save as PDF' from the printer list.", Toast.LENGTH_LONG).show()
    }
}
