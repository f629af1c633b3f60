// Stand-in for www.gstatic.com's Emoji Kitchen stickers:
// /android/keyboard/emojikitchen/<date>/u<hex1>/u<hex1>_u<hex2>.png answers, for the date folder
// 20201001 alone, a PNG that shows the two emoji together, drawn from the colour glyphs of the Noto
// Color Emoji font that Robolectric's native runtime carries (fonts/NotoColorEmoji.ttf on the class
// path); every other path is 404.
package web

import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO

object EmojiKitchen {

    private const val DATE = "20201001"
    private val path = Regex("/android/keyboard/emojikitchen/$DATE/u([0-9a-f]+)/u\\1_u([0-9a-f]+)\\.png")

    fun handle(exchange: HttpExchange) {
        val match = path.matchEntire(exchange.requestURI.path)
        val first = match?.let { glyphImage(it.groupValues[1].toInt(16)) }
        val second = match?.let { glyphImage(it.groupValues[2].toInt(16)) }
        if (first == null || second == null) return WebStandIns.send(exchange, 404, "text/html", "Not Found".toByteArray())
        // The first emoji up left, the second over it down right.
        val sticker = BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB)
        sticker.createGraphics().apply {
            drawImage(first, 8, 8, 164, 154, null)
            drawImage(second, 84, 94, 164, 154, null)
            dispose()
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(sticker, "png", it) }.toByteArray()
        WebStandIns.send(exchange, 200, "image/png", png)
    }

    private val font: ByteBuffer by lazy {
        ByteBuffer.wrap(EmojiKitchen::class.java.classLoader.getResourceAsStream("fonts/NotoColorEmoji.ttf")!!.use { it.readBytes() })
    }

    private fun u16(at: Int) = font.getShort(at).toInt() and 0xffff

    private fun table(tag: String): Int {
        val record = (0 until u16(4)).map { 12 + 16 * it }.first { at -> (0 until 4).all { font.get(at + it).toInt().toChar() == tag[it] } }
        return font.getInt(record + 8)
    }

    /** The colour glyph of a code point: cmap format 12, then CBLC index format 1 into CBDT image format 17 (a PNG). */
    private fun glyphImage(codePoint: Int): BufferedImage? {
        val cmap = table("cmap")
        val encoding = (0 until u16(cmap + 2)).map { cmap + 4 + 8 * it }.first { u16(it) == 3 && u16(it + 2) == 10 }
        val groups = cmap + font.getInt(encoding + 4)
        val glyph = (0 until font.getInt(groups + 12)).map { groups + 16 + 12 * it }
            .firstOrNull { codePoint in font.getInt(it)..font.getInt(it + 4) }
            ?.let { font.getInt(it + 8) + codePoint - font.getInt(it) } ?: return null
        val cblc = table("CBLC")
        val array = cblc + font.getInt(cblc + 8)
        val entry = (0 until font.getInt(cblc + 16)).map { array + 8 * it }
            .firstOrNull { glyph in u16(it)..u16(it + 2) } ?: return null
        val index = array + font.getInt(entry + 4)
        val data = table("CBDT") + font.getInt(index + 4) + font.getInt(index + 8 + 4 * (glyph - u16(entry)))
        val length = font.getInt(data + 5)
        return ImageIO.read(java.io.ByteArrayInputStream(font.array(), data + 9, length))
    }
}
