// Stand-in for the image hosts catbox.moe, files.catbox.moe and tmpfiles.org: serves the image
// files placed in stubs/web/files (files.catbox.moe/<name>, tmpfiles.org/dl/<id>/<name>) and
// keeps uploads there (catbox.moe/user/api.php answers the file's link as plain text,
// tmpfiles.org/api/v1/upload as {"status":"success","data":{"url":"https://tmpfiles.org/<id>/<name>"}}).
package web

import com.sun.net.httpserver.HttpExchange
import java.io.File

object ImageHost {

    private val folder get() = File(WebStandIns.dir, "files")

    fun catbox(exchange: HttpExchange) {
        val name = if (exchange.requestURI.path == "/user/api.php") upload(exchange, "fileToUpload") else null
        if (name == null) return WebStandIns.send(exchange, 412, "text/plain", "No request type given.".toByteArray())
        WebStandIns.send(exchange, 200, "text/plain", "https://files.catbox.moe/$name".toByteArray())
    }

    fun files(exchange: HttpExchange) = serve(exchange, exchange.requestURI.path.removePrefix("/"))

    fun tmpfiles(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path.startsWith("/dl/")) return serve(exchange, path.substringAfterLast('/'))
        val name = if (path == "/api/v1/upload") upload(exchange, "file") else null
        if (name == null) return WebStandIns.send(exchange, 400, "application/json", "{\"status\":\"error\"}".toByteArray())
        WebStandIns.json(exchange, "{\"status\":\"success\",\"data\":{\"url\":\"https://tmpfiles.org/${name.hashCode().toUInt()}/$name\"}}")
    }

    private fun serve(exchange: HttpExchange, name: String) {
        val file = File(folder, name)
        if (name.isEmpty() || '/' in name || !file.isFile) return WebStandIns.send(exchange, 404, "text/plain", "404 Not Found".toByteArray())
        val type = when (name.substringAfterLast('.').lowercase()) {
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            else -> "image/jpeg"
        }
        WebStandIns.send(exchange, 200, type, file.readBytes())
    }

    /** Saves the multipart form's file field into the folder under a new name, and returns that name. */
    private fun upload(exchange: HttpExchange, field: String): String? {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        if (exchange.requestMethod != "POST" || boundary.isNullOrEmpty()) return null
        val body = exchange.requestBody.use { it.readBytes() }
        // One char a byte, so the indexes are the body's byte offsets.
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.indexOf("name=\"$field\"; filename=\"")
        if (part < 0) return null
        val start = text.indexOf("\r\n\r\n", part) + 4
        val end = text.indexOf("\r\n--$boundary", start)
        if (start < 4 || end < 0) return null
        val extension = text.substring(part).substringAfter("filename=\"").substringBefore('"').substringAfterLast('.', "jpg")
        val name = "upload-${System.currentTimeMillis()}.$extension"
        folder.mkdirs()
        File(folder, name).writeBytes(body.copyOfRange(start, end))
        return name
    }
}
