package com.quanevo

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The sticker service answers through its stand-in (stubs/web/EmojiKitchen.kt), unlike in EmojiKitchenActivityTest. */
@RunWith(RobolectricTestRunner::class)
class EmojiKitchenStickerTest {

    @get:Rule
    val web = WebStandInsRule()

    @Test
    fun twoPickedEmojiGiveAStickerThatIsSharedAndSaved() {
        val activity = Robolectric.buildActivity(EmojiKitchenActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.rv_mixer_selector)
        shadowOf(Looper.getMainLooper()).idle()
        grid.getChildAt(1).performClick()
        activity.findViewById<View>(R.id.cv_emoji2).performClick()
        grid.getChildAt(23).performClick()
        assertEquals("🥰🔥", activity.findViewById<TextView>(R.id.tv_emoji1).text.toString() + activity.findViewById<TextView>(R.id.tv_emoji2).text)
        waitUntil { activity.findViewById<View>(R.id.pb_loading).visibility == View.GONE }
        assertEquals(256, (activity.findViewById<ImageView>(R.id.iv_sticker_result).drawable as BitmapDrawable).bitmap.width)

        clearFileProviderCache()
        activity.findViewById<View>(R.id.btn_share_sticker).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("image/png com.quanevo.fileprovider", "${share.type} ${uri.authority}")
        assertEquals(256, activity.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }.width)

        val store = HostMediaStore.install()
        activity.findViewById<View>(R.id.btn_save_sticker).performClick()
        assertEquals("গ্যালারিতে সেভ করা হয়েছে (Saved to Pictures/EmojiKitchen)", ShadowToast.getTextOfLatestToast())
        assertEquals(256, BitmapFactory.decodeFile(store.files.single().path).width)
    }
}
