// Stand-in for translate.googleapis.com: /translate_a/single?sl=en&tl=bn&q=... translates English to
// Bangla from the word table en-bn.txt (longest phrase first, up to three words; words it lacks
// come back unchanged), answering in the nested-array shape of the real service:
// [[["translation","original",null,null,3]],null,"en"].
package web

import com.sun.net.httpserver.HttpExchange
import java.io.File

object GoogleTranslate {

    fun handle(exchange: HttpExchange) {
        val query = WebStandIns.query(exchange)
        val text = query["q"].orEmpty()
        if (exchange.requestURI.path != "/translate_a/single" || query["sl"] != "en" || query["tl"] != "bn") {
            return WebStandIns.send(exchange, 400, "text/plain", "only sl=en&tl=bn".toByteArray())
        }
        val translated = translate(text)
        WebStandIns.json(exchange, "[[[${WebStandIns.quote(translated)},${WebStandIns.quote(text)},null,null,3]],null,\"en\"]")
    }

    private val punctuation = charArrayOf(',', '.', '!', '?')

    private fun key(words: List<String>) = words.joinToString(" ") { it.trimEnd(*punctuation) }.lowercase()

    private fun translate(text: String): String {
        val table = File(WebStandIns.dir, "en-bn.txt").readLines(Charsets.UTF_8).filter { '\t' in it }
            .associate { it.substringBefore('\t').lowercase() to it.substringAfter('\t') }
        val words = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val out = mutableListOf<String>()
        var i = 0
        while (i < words.size) {
            val n = (minOf(3, words.size - i) downTo 1).firstOrNull { table.containsKey(key(words.subList(i, i + it))) }
            if (n == null) {
                out += words[i++]
            } else {
                // Punctuation after the phrase stays.
                val last = words[i + n - 1]
                out += table.getValue(key(words.subList(i, i + n))) + last.substring(last.trimEnd(*punctuation).length)
                i += n
            }
        }
        return out.joinToString(" ")
    }
}
