// Stand-in for the image hosts catbox.moe, files.catbox.moe and tmpfiles.org, whose links the QR
// result screen previews (files.catbox.moe/<name>, tmpfiles.org/dl/<id>/<name>): serves the image
// file of the link's last path segment from stubs/web/files, 404 when there is none.
package web

import com.sun.net.httpserver.HttpExchange
import java.io.File

object ImageHost {

    fun handle(exchange: HttpExchange) {
        val name = exchange.requestURI.path.substringAfterLast('/')
        val file = File(WebStandIns.dir, "files/$name")
        if (name.isEmpty() || !file.isFile) return WebStandIns.send(exchange, 404, "text/plain", "404 Not Found".toByteArray())
        val type = when (name.substringAfterLast('.').lowercase()) {
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            else -> "image/jpeg"
        }
        WebStandIns.send(exchange, 200, type, file.readBytes())
    }
}
