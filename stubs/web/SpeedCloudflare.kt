// Stand-in for speed.cloudflare.com: /meta tells the connection's city, country and network name
// (from location.properties), /__down?bytes=N sends N bytes, /__up reads what is posted and
// answers how many bytes came.
package web

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.atomic.AtomicLong

object SpeedCloudflare {

    /** Bytes read from /__up since the start. */
    val received = AtomicLong()

    fun handle(exchange: HttpExchange) {
        when (exchange.requestURI.path) {
            "/meta" -> {
                val place = WebStandIns.location()
                WebStandIns.json(exchange, "{\"city\":${WebStandIns.quote(place.getProperty("city"))}," +
                    "\"country\":${WebStandIns.quote(place.getProperty("country"))}," +
                    "\"asname\":${WebStandIns.quote(place.getProperty("network"))}}")
            }
            "/__down" -> {
                var left = WebStandIns.query(exchange)["bytes"]?.toLongOrNull() ?: 0L
                exchange.responseHeaders.set("Content-Type", "application/octet-stream")
                exchange.sendResponseHeaders(200, if (left > 0) left else -1)
                val block = ByteArray(65536)
                exchange.responseBody.use { out ->
                    while (left > 0) {
                        val n = minOf(left, block.size.toLong()).toInt()
                        out.write(block, 0, n)
                        left -= n
                    }
                }
            }
            "/__up" -> {
                var count = 0L
                val block = ByteArray(65536)
                exchange.requestBody.use { input ->
                    while (true) {
                        val n = input.read(block)
                        if (n < 0) break
                        count += n
                        received.addAndGet(n.toLong())
                    }
                }
                WebStandIns.send(exchange, 200, "text/plain", count.toString().toByteArray())
            }
            else -> WebStandIns.send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }
}
