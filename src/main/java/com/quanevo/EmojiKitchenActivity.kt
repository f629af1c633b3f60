/*
 * Lets the user pick two emoji from a grid and fetches a matching combined sticker image over the
 * network, then shows, shares or saves it. Each pick goes through the grid adapter's callback into
 * the active slot and then to mixEmojis, which cancels any earlier load and starts a new one.
 * findStickerParallel builds one URL per date folder and emoji order, downloads them all at once,
 * and keeps the first image that decodes. The loaded bitmap lives in currentBitmap, which the
 * share and save buttons read; it is null while a load is running or after a failed one.
 */
package com.quanevo

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

import okhttp3.OkHttpClient
import okhttp3.Request

class EmojiKitchenActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var cvEmoji1: CardView
    private lateinit var cvEmoji2: CardView
    private lateinit var tvEmoji1: TextView
    private lateinit var tvEmoji2: TextView
    private lateinit var ivStickerResult: ImageView
    private lateinit var pbLoading: ProgressBar
    private lateinit var btnShare: MaterialButton
    private lateinit var btnSave: MaterialButton
    private lateinit var tvGridInstruction: TextView
    private lateinit var rvSelector: RecyclerView

    /**
     * Which slot a grid tap fills: 1 means emoji1, and any other value is treated as slot 2 by
     * both updateSlotUI and the grid callback.
     */
    private var activeSlot: Int = 1
    private var emoji1: String = "😂"
    private var emoji2: String = "🤠"
    /**
     * Null until a load succeeds; mixEmojis clears it first, so share and save show the not-loaded
     * toast during a load.
     */
    private var currentBitmap: Bitmap? = null
    /**
     * URL of the sticker now shown, or empty while none is loaded.
     */
    private var currentStickerUrl: String = ""
    
    /**
     * The running sticker load, kept so a newer pick or onDestroy can cancel it.
     */
    private var imageLoadJob: Job? = null

    /**
     * The 40 choices shown in the six-column grid, which gives seven rows with four tiles in the
     * last.
     */
    private val emojisList = listOf(
        "😂", "🥰", "😍", "😘", "😜", "🤔", "🤠", "🥳", "🤓", "🥺",
        "😭", "😱", "🥶", "🥵", "🤯", "😡", "💩", "🐱", "🐶", "🐻",
        "🐷", "🐸", "🐵", "🔥", "❤️", "👻", "👽", "💀", "😈", "👁️",
        "⭐", "☁️", "🍕", "🎂", "☕", "🎈", "🎉", "👍", "👎", "👏"
    )

    private lateinit var gridAdapter: EmojiGridAdapter

    // ইমোজি কিচেন স্টিকার URL-এ ব্যবহৃত তারিখ ফোল্ডারগুলো
    private val batchDates = listOf(
        "20201001", "20201012", "20201029", "20201103", "20201203", "20210218",
        "20210521", "20210831", "20211012", "20211115", "20220110", "20220215",
        "20220307", "20220502", "20220718", "20220829", "20221017", "20221101",
        "20221114", "20221205", "20230127", "20230301", "20230406", "20230601",
        "20230801", "20231101", "20240201", "20240501", "20240715", "20241021",
        "20250115"
    )

    /**
     * The views must be looked up before the listener, grid and slot setup run, because those
     * steps write to the lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emoji_kitchen)

        // Clearing the light-status-bar appearance gives light status bar icons over the
        // transparent bar, through the insets controller on API R and up and through the
        // deprecated flag on every level.
        window.statusBarColor = Color.TRANSPARENT
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(0, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        }
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        initViews()
        setupListeners()
        setupRecyclerView()
        updateSlotUI()

        mixEmojis()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btn_back)
        cvEmoji1 = findViewById(R.id.cv_emoji1)
        cvEmoji2 = findViewById(R.id.cv_emoji2)
        tvEmoji1 = findViewById(R.id.tv_emoji1)
        tvEmoji2 = findViewById(R.id.tv_emoji2)
        ivStickerResult = findViewById(R.id.iv_sticker_result)
        pbLoading = findViewById(R.id.pb_loading)
        btnShare = findViewById(R.id.btn_share_sticker)
        btnSave = findViewById(R.id.btn_save_sticker)
        tvGridInstruction = findViewById(R.id.tv_grid_instruction)
        rvSelector = findViewById(R.id.rv_mixer_selector)
    }

    private fun setupListeners() {
        btnBack.setOnClickListener { finish() }

        cvEmoji1.setOnClickListener {
            activeSlot = 1
            updateSlotUI()
        }
        cvEmoji2.setOnClickListener {
            activeSlot = 2
            updateSlotUI()
        }

        btnShare.setOnClickListener {
            currentBitmap?.let { shareSticker(it) } ?: run {
                Toast.makeText(this, "স্টিকারটি এখনও লোড হয়নি", Toast.LENGTH_SHORT).show()
            }
        }
        btnSave.setOnClickListener {
            currentBitmap?.let { saveStickerToGallery(it) } ?: run {
                Toast.makeText(this, "স্টিকারটি এখনও লোড হয়নি", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Each tap writes the chosen emoji into the active slot's field and card text, then remixes at
     * once.
     */
    private fun setupRecyclerView() {
        gridAdapter = EmojiGridAdapter(emojisList) { selectedEmoji: String ->
            if (activeSlot == 1) {
                emoji1 = selectedEmoji
                tvEmoji1.text = emoji1
            } else {
                emoji2 = selectedEmoji
                tvEmoji2.text = emoji2
            }
            mixEmojis()
        }
        rvSelector.layoutManager = GridLayoutManager(this, 6)
        rvSelector.adapter = gridAdapter
    }

    /**
     * Tints the active slot's card and resets the other to white, so only one card is highlighted
     * at a time.
     */
    private fun updateSlotUI() {
        if (activeSlot == 1) {
            cvEmoji1.setCardBackgroundColor(Color.parseColor("#E0F2F1"))
            cvEmoji2.setCardBackgroundColor(Color.WHITE)
            tvGridInstruction.text = "১ম ইমোজি পরিবর্তন করতে নিচে ট্যাপ করুন (Tap to change Emoji 1)"
        } else {
            cvEmoji1.setCardBackgroundColor(Color.WHITE)
            cvEmoji2.setCardBackgroundColor(Color.parseColor("#E0F2F1"))
            tvGridInstruction.text = "২য় ইমোজি পরিবর্তন করতে নিচে ট্যাপ করুন (Tap to change Emoji 2)"
        }
    }

    /**
     * The old job is cancelled before anything is reset, so a slow earlier load cannot put a stale
     * sticker over the new one.
     */
    private fun mixEmojis() {
        imageLoadJob?.cancel()
        ivStickerResult.setImageBitmap(null)
        pbLoading.visibility = View.VISIBLE
        currentBitmap = null
        currentStickerUrl = ""

        // Runs on the main dispatcher, so the view updates after the suspended search need no
        // thread switch.
        imageLoadJob = CoroutineScope(Dispatchers.Main).launch {
            val bitmapResult = findStickerParallel(emoji1, emoji2)
            pbLoading.visibility = View.GONE

            if (bitmapResult != null) {
                ivStickerResult.setImageBitmap(bitmapResult.bitmap)
                currentBitmap = bitmapResult.bitmap
                currentStickerUrl = bitmapResult.url
            } else {
                ivStickerResult.setImageResource(R.drawable.ic_warning)
                Toast.makeText(
                    this@EmojiKitchenActivity,
                    "এই কম্বিনেশনটি পাওয়া যায়নি। অন্য দুটি ইমোজি ট্রাই করুন।",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * The decoded sticker paired with the URL it came from.
     */
    data class MixResult(val bitmap: Bitmap, val url: String)

    /**
     * Returns the first sticker to download and decode, or null if none arrives within 4000 ms or
     * every download fails. With 31 date folders, two different emoji give 62 URLs and the same
     * emoji twice gives 31, because the swapped order is skipped.
     */
    private suspend fun findStickerParallel(emojiStr1: String, emojiStr2: String): MixResult? {
        return withContext(Dispatchers.IO) {
            val urlsToTry = mutableListOf<String>()
            for (date in batchDates) {
                urlsToTry.add(getEmojiKitchenUrl(emojiStr1, emojiStr2, date))
                if (emojiStr1 != emojiStr2) {
                    urlsToTry.add(getEmojiKitchenUrl(emojiStr2, emojiStr1, date))
                }
            }

            // Capacity 1 holds the first result; later trySend calls fail quietly once the buffer
            // is full or the channel is closed, so only one result is kept.
            val channel = Channel<MixResult>(1)

            val jobs = urlsToTry.map { url ->
                CoroutineScope(Dispatchers.IO).launch {
                    val bitmap: Bitmap? = downloadBitmap(url)
                    if (bitmap != null) {
                        channel.trySend(MixResult(bitmap, url))
                    }
                }
            }

            // Closing the channel ends the wait after 4000 ms even while downloads are still
            // running.
            val timeoutJob = launch {
                delay(4000L)
                channel.close()
            }

            // Closing once every download has ended lets receive stop early when no URL gave an
            // image instead of waiting for the timeout.
            CoroutineScope(Dispatchers.IO).launch {
                jobs.forEach { it.join() }
                channel.close()
            }

            var result: MixResult?
            try {
                // receive returns a buffered result even after close; on a closed, empty channel
                // it throws, which is mapped to null here.
                result = channel.receive()
            } catch (e: Exception) {
                result = null
            }

            // Downloads still running are cancelled once a result is taken or the wait has ended.
            jobs.forEach { it.cancel() }
            timeoutJob.cancel()

            result
        }
    }

    /**
     * Blocking call, so it must run off the main thread as the IO dispatcher does here. It returns
     * null for a non-success status, a missing body, bytes that do not decode, or any exception.
     */
    private fun downloadBitmap(url: String): Bitmap? {
        try {
            val client = OkHttpClient()
            val request = Request.Builder().url(url).build()
            client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                response.body?.byteStream()?.let {
                    return BitmapFactory.decodeStream(it)
                }
            }
            }
        } catch (e: Exception) {
            return null
        }
        return null
    }

    /**
     * Only the first code point of each emoji is used, in lowercase hex with a "u" prefix. For
     * example "😂" and "🤠" give u1f602 and u1f920, so the file is u1f602_u1f920.png inside the
     * u1f602 folder. "❤️" becomes u2764 because its trailing variation selector is dropped.
     */
    private fun getEmojiKitchenUrl(e1: String, e2: String, date: String): String {
        val hex1: String = "u" + Integer.toHexString(e1.codePointAt(0)).lowercase()
        val hex2: String = "u" + Integer.toHexString(e2.codePointAt(0)).lowercase()
        return "https://www.gstatic.com/android/keyboard/emojikitchen/$date/$hex1/${hex1}_${hex2}.png"
    }

    /**
     * Writes the bitmap as a PNG into the app cache, then shares it through a content URI rather
     * than a file path.
     */
    private fun shareSticker(bitmap: Bitmap) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val cachePath = File(cacheDir, "shared_stickers")
                cachePath.mkdirs()
                // A millisecond timestamp in the name gives each share its own file.
                val file = File(cachePath, "emoji_kitchen_${System.currentTimeMillis()}.png")
                val stream = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.flush()
                stream.close()

                // FileProvider throws if the file is outside the paths set up for this authority,
                // which ends in the failure toast below.
                val contentUri = FileProvider.getUriForFile(this@EmojiKitchenActivity, "com.quanevo.fileprovider", file)

                withContext(Dispatchers.Main) {
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "image/png"
                        putExtra(Intent.EXTRA_STREAM, contentUri)
                        // Lets the app picked in the chooser read the content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivity(Intent.createChooser(shareIntent, "Share Emoji Sticker"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@EmojiKitchenActivity, "স্টিকার শেয়ার করতে ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Before Q the sticker is written straight into the public Pictures folder, which needs the
    // storage permission; once it is granted the save runs again.
    private val requestStoragePermissionLauncher = storagePermissionLauncher("Storage permission is required to save stickers") { currentBitmap?.let { saveStickerToGallery(it) } }

    /**
     * Writes into Pictures/EmojiKitchen: on Q and later through a MediaStore entry with a relative
     * path, and before Q as a file in the public folder that is then registered with MediaStore by
     * its path.
     */
    private fun saveStickerToGallery(bitmap: Bitmap) {
        // Returns early when awaitsStoragePermission returns true; the launcher callback above
        // runs the save again afterwards.
        if (awaitsStoragePermission(requestStoragePermissionLauncher)) return
        val filename = "EmojiKitchen_${System.currentTimeMillis()}.png"
        try {
            var outStream: OutputStream? = null
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                val resolver = contentResolver
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/EmojiKitchen")
                }
                val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                // If the insert returns null, outStream stays null and the failure toast is shown.
                outStream = imageUri?.let { resolver.openOutputStream(it) }
            } else {
                val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/EmojiKitchen"
                val dir = File(imagesDir)
                if (!dir.exists()) dir.mkdirs()
                val file = File(dir, filename)
                outStream = FileOutputStream(file)
                val contentValues = ContentValues().apply {
                    put(MediaStore.Images.Media.DATA, file.absolutePath)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                }
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            }

            outStream?.let {
                val saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                it.flush()
                it.close()
                // A failed compress throws IllegalStateException here, which the catch turns into
                // the error toast instead of the success toast.
                check(saved)
                Toast.makeText(this, "গ্যালারিতে সেভ করা হয়েছে (Saved to Pictures/EmojiKitchen)", Toast.LENGTH_LONG).show()
            } ?: run {
                Toast.makeText(this, "সেভ করতে ব্যর্থ হয়েছে", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Error saving sticker: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Cancels a load still running so it does not write into the views of a closed screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        imageLoadJob?.cancel()
    }

    /**
     * Grid of emoji tiles that passes the tapped emoji to onEmojiClick.
     */
    inner class EmojiGridAdapter(
        private val list: List<String>,
        private val onEmojiClick: (String) -> Unit
    ) : RecyclerView.Adapter<EmojiGridAdapter.EmojiViewHolder>() {

        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): EmojiViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_emoji_tile, parent, false)
            return EmojiViewHolder(view)
        }

        override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
            holder.bind(list[position])
        }

        override fun getItemCount(): Int = list.size

        inner class EmojiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvEmoji: TextView = itemView.findViewById(R.id.tv_emoji_text)

            /**
             * The click listener is set again on every bind, so a reused holder always reports the
             * emoji it now shows.
             */
            fun bind(item: String) {
                tvEmoji.text = item
                itemView.setOnClickListener {
                    onEmojiClick(item)
                    // Gives a short pop: the tile grows to 1.3 times its size over 100 ms and then
                    // shrinks back over another 100 ms.
                    itemView.animate().scaleX(1.3f).scaleY(1.3f).setDuration(100).withEndAction {
                        itemView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start()
                    }.start()
                }
            }
        }
    }
}
