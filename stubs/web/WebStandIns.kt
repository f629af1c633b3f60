// Stand-in for the outside web services the app calls, as no machine here reaches the internet:
// one HTTPS server on port 443 of this machine's loopback answering each host below by the
// request's Host header, and a TCP listener on port 53 for the Internet Speed ping. The app reaches
// it through the settings the build and the start give: jdk.net.hosts.file (target/web-hosts, made
// from stubs/web/hosts, names the loopback address), javax.net.ssl.trustStore (target/web-trust.p12)
// and speed.ping.host. Its certificate for those names is target/web.p12, made by the build with
// keytool (build/web-certificate.sh). Data files are in stubs/web.
package web

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

object WebStandIns {

    /** The stand-ins' data files (location.properties, weather.csv, en-bn.txt, files/). */
    val dir = File("stubs/web")
    private val keyStore = File("target/web.p12")
    private val password = "changeit".toCharArray()

    private val hosts: Map<String, (HttpExchange) -> Unit> = mapOf(
        "speed.cloudflare.com" to SpeedCloudflare::handle,
        "ipapi.co" to IpLocation::ipapi,
        "ip-api.com" to IpLocation::ipApi,
        "api.open-meteo.com" to OpenMeteo::handle,
        "translate.googleapis.com" to GoogleTranslate::handle,
        "www.gstatic.com" to EmojiKitchen::handle,
        "catbox.moe" to ImageHost::handle,
        "files.catbox.moe" to ImageHost::handle,
        "tmpfiles.org" to ImageHost::handle
    )

    private var server: HttpsServer? = null
    private var ping: ServerSocket? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
        val loopback = InetAddress.getByName("speed.cloudflare.com")
        require(loopback.isLoopbackAddress) { "jdk.net.hosts.file must name target/web-hosts" }
        server = HttpsServer.create(InetSocketAddress(loopback, 443), 64).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "web-stand-in").apply { isDaemon = true } }
            createContext("/") { exchange ->
                exchange.use {
                    val host = it.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
                    val handler = hosts[host]
                    if (handler == null) send(it, 404, "text/plain", "unknown host $host".toByteArray()) else handler(it)
                }
            }
            start()
        }
        // The ping only times a TCP connect: accept and close.
        ping = ServerSocket(53, 50, loopback).also { socket ->
            thread(isDaemon = true, name = "web-ping") {
                while (!socket.isClosed) runCatching { socket.accept().close() }
            }
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        ping?.close()
        ping = null
    }

    fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }

    fun json(exchange: HttpExchange, body: String) = send(exchange, 200, "application/json; charset=utf-8", body.toByteArray())

    /** A JSON string literal. */
    fun quote(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /** location.properties: where the stand-ins say this connection is. */
    fun location() = java.util.Properties().apply { File(dir, "location.properties").reader(Charsets.UTF_8).use { load(it) } }
}
