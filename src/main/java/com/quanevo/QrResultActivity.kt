/*
 * Shows a scanned string passed in through the launching intent, sorts it into image link, web
 * link or plain text, and sets the label, icon and main button to match. onCreate reads the extra
 * once, and every click handler captures that same string. Only the image case starts a background
 * download, which decodes the picture off the main thread and then posts it back to reveal the
 * preview view. Copy, share, rescan and back behave the same in all three cases.
 */
package com.quanevo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

import java.net.HttpURLConnection
import java.net.URL

class QrResultActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_result)

        // A missing extra becomes an empty string, so the checks and handlers below run without
        // null handling.
        val scanResult = intent.getStringExtra("EXTRA_SCAN_RESULT") ?: ""

        val btnBack = findViewById<ImageButton>(R.id.btn_back)
        val ivIcon = findViewById<ImageView>(R.id.iv_result_type_icon)
        val tvLabel = findViewById<TextView>(R.id.tv_result_type_label)
        val tvContent = findViewById<TextView>(R.id.tv_result_content)
        val ivScannedImageResult = findViewById<ImageView>(R.id.iv_scanned_image_result)
        val btnAction = findViewById<MaterialButton>(R.id.btn_result_action)
        val btnCopy = findViewById<MaterialButton>(R.id.btn_result_copy)
        val btnShare = findViewById<MaterialButton>(R.id.btn_result_share)
        val btnRescan = findViewById<MaterialButton>(R.id.btn_result_rescan)

        tvContent.text = scanResult

        btnBack.setOnClickListener {
            finish()
        }

        // Check if the scanned result is a web URL
        val isUrl = scanResult.startsWith("http://", ignoreCase = true) ||
                    scanResult.startsWith("https://", ignoreCase = true) ||
                    Patterns.WEB_URL.matcher(scanResult).matches()

        // Check if the URL points to an image (by extension or known image hosts)
        val isImageUrl = isUrl && (
                scanResult.endsWith(".jpg", ignoreCase = true) ||
                scanResult.endsWith(".jpeg", ignoreCase = true) ||
                scanResult.endsWith(".png", ignoreCase = true) ||
                scanResult.endsWith(".gif", ignoreCase = true) ||
                scanResult.endsWith(".webp", ignoreCase = true) ||
                scanResult.contains("catbox.moe", ignoreCase = true) ||
                scanResult.contains("tmpfiles.org", ignoreCase = true))

        if (isImageUrl) {
            tvLabel.text = "IMAGE CONTENT"
            ivIcon.setImageResource(R.drawable.ic_image_placeholder)
            btnAction.text = "Open Link"
            btnAction.setOnClickListener {
                try {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(
                        if (scanResult.startsWith("http://", true) ||
                            scanResult.startsWith("https://", true)) scanResult else "https://$scanResult"))
                    startActivity(browserIntent)
                } catch (e: Exception) {
                    // Reached, for example, when no installed app handles ACTION_VIEW for this
                    // URI.
                    Toast.makeText(this, "Cannot open this link", Toast.LENGTH_SHORT).show()
                }
            }
            
            // Load and preview the actual image
            loadImageFromUrl(scanResult, ivScannedImageResult)
        } else if (isUrl) {
            tvLabel.text = "WEBSITE LINK"
            ivIcon.setImageResource(R.drawable.search)
            btnAction.text = "Open Website"
            btnAction.setOnClickListener {
                try {
                    val urlToOpen = if (scanResult.startsWith("http://", true) ||
                                        scanResult.startsWith("https://", true)) {
                        scanResult
                    } else {
                        "https://$scanResult"
                    }
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen))
                    startActivity(browserIntent)
                } catch (e: Exception) {
                    Toast.makeText(this, "Cannot open this link", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            tvLabel.text = "PLAIN TEXT"
            ivIcon.setImageResource(R.drawable.search)
            btnAction.text = "Search Web"
            btnAction.setOnClickListener {
                try {
                    // Uri.encode escapes spaces and reserved characters so the whole text stays
                    // one q value, e.g. "a&b c" becomes "a%26b%20c".
                    val searchIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=${Uri.encode(scanResult)}"))
                    startActivity(searchIntent)
                } catch (e: Exception) {
                    Toast.makeText(this, "Cannot search this content", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Copy to clipboard
        btnCopy.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // The label only describes the clip; the pasted content is the unmodified scan string.
            val clip = ClipData.newPlainText("Scanned Result", scanResult)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Result copied to clipboard", Toast.LENGTH_SHORT).show()
        }

        // Share
        btnShare.setOnClickListener {
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, scanResult)
                type = "text/plain"
            }
            // Wrapping in a chooser shows the app picker on each share instead of reusing a
            // default target.
            val shareIntent = Intent.createChooser(sendIntent, "Share Scanned Result")
            startActivity(shareIntent)
        }

        // Scan again: close this screen
        btnRescan.setOnClickListener {
            // Same effect as the back button: finish() closes this screen.
            finish()
        }
    }

    private fun loadImageFromUrl(urlStr: String, imageView: ImageView) {
        // Network I/O is not allowed on the main thread, so the download runs on a plain thread
        // that is not tied to this activity's lifecycle.
        Thread {
            try {
                val url = URL(urlStr)
                val connection = url.openConnection() as HttpURLConnection
                // The finally block disconnects even when connect or decoding throws; decodeStream
                // returns null for data it cannot decode as an image.
                val bitmap = try {
                    connection.doInput = true
                    connection.connect()
                    val input = connection.inputStream
                    input.use { BitmapFactory.decodeStream(it) }
                } finally {
                    connection.disconnect()
                }
                // Views may only be touched on the UI thread; a null bitmap leaves the preview's
                // visibility unchanged.
                runOnUiThread {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap)
                        imageView.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                // Failures such as a bad URL or network error are only logged; the user sees no
                // message.
                e.printStackTrace()
            }
        }.start()
    }
}
