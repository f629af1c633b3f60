// Stand-in for speed.cloudflare.com: /meta tells the connection's city, country and network name
// (from location.properties), /__down?bytes=N sends N bytes paced over about a second (in 20 steps
// 50 ms apart, as the loopback would hand them over faster than the app can time), /__up reads
// what is posted and answers how many bytes came.
package web

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.atomic.AtomicLong

object SpeedCloudflare {

    /** /__down sends its bytes in this many steps, each after this pause. */
    private const val DOWN_STEPS = 20
    private const val DOWN_STEP_MS = 50L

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
                val bytes = WebStandIns.query(exchange)["bytes"]?.toLongOrNull() ?: 0L
                exchange.responseHeaders.set("Content-Type", "application/octet-stream")
                exchange.sendResponseHeaders(200, if (bytes > 0) bytes else -1)
                val block = ByteArray(65536)
                exchange.responseBody.use { out ->
                    var sent = 0L
                    for (step in 1..DOWN_STEPS) {
                        if (sent >= bytes) break
                        Thread.sleep(DOWN_STEP_MS)
                        val until = if (step == DOWN_STEPS) bytes else bytes / DOWN_STEPS * step
                        while (sent < until) {
                            val n = minOf(until - sent, block.size.toLong()).toInt()
                            out.write(block, 0, n)
                            sent += n
                        }
                        out.flush()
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
