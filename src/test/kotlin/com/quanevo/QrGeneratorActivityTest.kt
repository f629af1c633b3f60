/*
 * Exercises the QR generator screen by decoding the bitmap it shows with ZXing, so each check
 * compares the text a scanner would read. Typing into a field updates the code without pressing
 * Generate. Generate records the content through QrHistoryManager, and the recent list is built
 * from that history, including by a newly created activity. Copy, save and share are followed to
 * the clipboard, to the files of a HostMediaStore.install() store, and to a chooser holding a
 * content URI. Colour templates, the colour dialog and a logo picked through ACTION_GET_CONTENT
 * are checked against the drawn pixels and against readability.
 */
package com.quanevo

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrGeneratorActivityTest {

    private val activity = Robolectric.buildActivity(QrGeneratorActivity::class.java).setup().get()

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** What a scanner reads from the QR code on screen, or null when none is shown. */
    private fun shownCode(): String? {
        // Returns null only when no bitmap is shown. If a bitmap is shown but holds no code,
        // ZXing's decode throws instead.
        val bitmap = (activity.findViewById<ImageView>(R.id.iv_qr_code).drawable as? BitmapDrawable)?.bitmap ?: return null
        // Copies the ARGB pixels into the array RGBLuminanceSource takes; HybridBinarizer then
        // turns them into black and white for the reader.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    @Test
    fun aUrlBecomesAQrCodeThatDecodesBackToItAndGenerateKeepsItInRecent() {
        click(R.id.btn_type_url)
        type(R.id.et_input_text, "example.com/menu")
        assertEquals("https://example.com/menu", shownCode())
        assertEquals("https://example.com/menu", text(R.id.tv_preview_content_val))

        // Generate records the shown content as the first history entry.
        click(R.id.btn_generate_qr)
        assertEquals("https://example.com/menu", QrHistoryManager.getHistory(activity).first().content)
        val row = activity.findViewById<LinearLayout>(R.id.layout_recent_qr_list).getChildAt(0)
        // A URL entry in the recent list is labelled Website.
        assertEquals("Website", row.findViewById<TextView>(R.id.tv_category_title).text.toString())
    }

    @Test
    fun eachTypeBuildsItsPayloadAndEmptyInputShowsNoCode() {
        click(R.id.btn_type_wifi)
        // Empty Wi-Fi fields show no code, hide the actions and show a prompt.
        assertNull(shownCode())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_actions).visibility)
        assertEquals("Enter details above to generate QR Code", text(R.id.tv_status_text))
        type(R.id.et_wifi_ssid, "Home")
        type(R.id.et_wifi_password, "abc")
        // With SSID Home and password abc, the payload is WIFI:S:Home;T:WPA;P:abc;;, with WPA as
        // the security type.
        assertEquals("WIFI:S:Home;T:WPA;P:abc;;", shownCode())

        click(R.id.btn_type_email)
        type(R.id.et_email_to, "a@b.co")
        type(R.id.et_email_subject, "Hi there")
        // The space in the subject is percent-encoded as %20, and an empty body parameter is still
        // appended.
        assertEquals("mailto:a@b.co?subject=Hi%20there&body=", shownCode())

        click(R.id.btn_type_phone)
        type(R.id.et_phone_number, "+8801700")
        assertEquals("tel:+8801700", shownCode())

        // btn_type_image brings up the latitude and longitude fields.
        click(R.id.btn_type_image)
        type(R.id.et_location_lat, "23.8")
        type(R.id.et_location_lon, "90.4")
        // The geo URI repeats the coordinates in its q parameter.
        assertEquals("geo:23.8,90.4?q=23.8,90.4", shownCode())
    }

    @Test
    fun copySaveAndShareHandOnTheCodeAndARecentEntryFillsTheFieldsAgain() {
        // Text typed without choosing a type is encoded as it stands.
        type(R.id.et_input_text, "hello")
        click(R.id.btn_copy)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("hello", clipboard.primaryClip!!.getItemAt(0).text.toString())

        val store = HostMediaStore.install()
        click(R.id.btn_save)
        assertEquals("QR code saved to Pictures", ShadowToast.getTextOfLatestToast())
        // The saved image is 512 pixels wide.
        assertEquals(512, BitmapFactory.decodeFile(store.files.single().path).width)

        clearFileProviderCache()
        click(R.id.btn_share)
        val chooser = shadowOf(activity).nextStartedActivity
        // Share starts a chooser. The wrapped send intent carries a PNG as a content URI, not a
        // file path.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", share.type)
        assertEquals("content", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)

        // An entry added straight to history appears as the first row of a newly created screen.
        QrHistoryManager.addHistoryItem(activity, "WIFI:S:Cafe;T:nopass;P:;;")
        val resumed = Robolectric.buildActivity(QrGeneratorActivity::class.java).setup().get()
        resumed.findViewById<LinearLayout>(R.id.layout_recent_qr_list).getChildAt(0).performClick()
        assertEquals("Cafe", resumed.findViewById<EditText>(R.id.et_wifi_ssid).text.toString())
        // Tapping that row refills the Wi-Fi fields, and T:nopass hides the password field.
        assertEquals(View.GONE, resumed.findViewById<View>(R.id.et_wifi_password).visibility)
    }

    @Test
    fun aTemplateOrAPickedColourColoursTheCodeAndALogoFromAnImageLeavesItReadable() {
        type(R.id.et_input_text, "https://example.com/a-longer-styled-link")
        // Returns the first non-white pixel of the shown code, which is the colour its modules are
        // drawn in.
        val codeColour = {
            val bitmap = (activity.findViewById<ImageView>(R.id.iv_qr_code).drawable as BitmapDrawable).bitmap
            val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            pixels.first { it != Color.WHITE }
        }
        click(R.id.btn_template_crimson)
        // The crimson template draws the code in #BE123C.
        assertEquals(Color.parseColor("#BE123C"), codeColour())
        click(R.id.btn_pick_qr_color)
        val colours = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Row 1 of the colour dialog is Ocean Blue, and clicking it redraws the code in #2563EB.
        assertEquals("Ocean Blue", colours.adapter.getView(1, null, colours).findViewById<TextView>(R.id.color_name).text)
        colours.performItemClick(null, 1, 1)
        assertEquals(Color.parseColor("#2563EB"), codeColour())

        // A 40 by 40 red PNG in a temporary file serves as the logo.
        val logo = File.createTempFile("logo", ".png").apply { deleteOnExit() }
        logo.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        click(R.id.btn_select_logo)
        // The logo button opens an ACTION_GET_CONTENT picker for a result, and the file's URI is
        // handed back as that result.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(logo)))
        assertEquals("Logo loaded successfully!", text(R.id.tv_logo_status))
        // The code still decodes to the full link with the logo drawn over it.
        assertEquals("https://example.com/a-longer-styled-link", shownCode())
    }

    @Test
    fun viewAllOpensTheHistoryScreen() {
        // View all starts QrHistoryActivity.
        click(R.id.btn_view_all_history)
        assertEquals(QrHistoryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
