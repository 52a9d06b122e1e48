// Stand-in server (not the real services): the app's own server and the OAuth2 token endpoint that
// identitykit talks to, in one small in-memory program on the JDK's HttpServer.
// Start: mvn -q test-compile exec:exec@server   (port: -Dstub.server.port=8090)
package stubserver

import com.sun.net.httpserver.HttpServer
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

object StubServer {
    val port: Int = System.getProperty("stub.server.port", "8090").toInt()
    private var server: HttpServer? = null

    /** Starts the server once per JVM; tests and the app session call this before they run. */
    @Synchronized
    fun ensureStarted(): HttpServer = server ?: start(port).also { server = it }

    /**
     * The JDK's HttpServer answers 400 itself to a request path that java.net.URI rejects, such as
     * the app's id lists (contacts/[1,2], organizers/[1001], scheduleitems/[701,702]/status: Retrofit
     * leaves [ ] unencoded in paths). So it listens on a free local port, behind [UriFront] on [port].
     */
    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        registerOAuth(server)
        registerApi(server)
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
        UriFront.start(port, server.address.port)
        return server
    }
}

/**
 * A TCP front that passes connections on to the HttpServer, percent-encoding the characters that
 * java.net.URI rejects in each request line. Replies go back unchanged.
 */
object UriFront {
    private const val REJECTED = "[]{}|\\^`<>\""

    private var open: ServerSocket? = null
    private var last: Pair<Int, Int>? = null
    private val clients = java.util.Collections.synchronizedSet(HashSet<Socket>())

    /** Tests: stop accepting on the public port and drop open connections, so the app's calls fail with ConnectException. */
    @Synchronized
    fun close() {
        open?.close(); open = null
        synchronized(clients) { clients.forEach { runCatching { it.close() } }; clients.clear() }
    }

    /** Tests: accept on the public port again after [close]. */
    @Synchronized
    fun reopen() { if (open == null) last?.let { start(it.first, it.second) } }

    @Synchronized
    fun start(port: Int, target: Int) {
        val listener = ServerSocket()
        listener.reuseAddress = true
        listener.bind(InetSocketAddress("127.0.0.1", port))
        open = listener
        last = port to target
        daemon("stub-front-$port") {
            while (true) {
                val client = runCatching { listener.accept() }.getOrNull() ?: break
                clients.add(client)
                daemon("stub-front-conn") { relay(client, target) }
            }
        }
    }

    private fun daemon(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true }.start()

    private fun relay(client: Socket, target: Int) {
        val upstream = try { Socket("127.0.0.1", target) } catch (e: Exception) { client.close(); return }
        daemon("stub-front-reply") {
            try { upstream.getInputStream().copyTo(client.getOutputStream()) } catch (_: Exception) {}
            runCatching { client.close() }; runCatching { upstream.close() }
        }
        try {
            val input = BufferedInputStream(client.getInputStream())
            val output = upstream.getOutputStream()
            while (true) {
                val head = readHead(input) ?: break
                val lines = head.split("\r\n")
                val fixed = (listOf(encodeRequestLine(lines[0])) + lines.drop(1)).joinToString("\r\n")
                output.write(fixed.toByteArray(Charsets.ISO_8859_1))
                val header = { name: String ->
                    lines.drop(1).firstOrNull { it.substringBefore(':').trim().equals(name, true) }?.substringAfter(':')?.trim()
                }
                if (header("Transfer-Encoding")?.contains("chunked", true) == true) {
                    input.copyTo(output) // rare: the rest of this connection goes through as is
                    break
                }
                var left = header("Content-Length")?.toLongOrNull() ?: 0L
                val buf = ByteArray(8192)
                while (left > 0) {
                    val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                    if (n < 0) break
                    output.write(buf, 0, n)
                    left -= n
                }
                output.flush()
            }
        } catch (_: Exception) {
        } finally {
            runCatching { upstream.shutdownOutput() }
        }
    }

    /** A request head up to and including its empty line, or null at the end of the stream. */
    private fun readHead(input: BufferedInputStream): String? {
        val out = ByteArrayOutputStream()
        var last4 = 0
        while (true) {
            val b = input.read()
            if (b < 0) return null
            out.write(b)
            last4 = (last4 shl 8) or b
            if (last4 == 0x0d0a0d0a) return String(out.toByteArray(), Charsets.ISO_8859_1)
        }
    }

    fun encodeRequestLine(line: String): String {
        val parts = line.split(' ')
        if (parts.size != 3) return line
        val target = buildString {
            for (c in parts[1]) if (c in REJECTED) append('%').append(String.format("%02X", c.code)) else append(c)
        }
        return "${parts[0]} $target ${parts[2]}"
    }
}

fun main() {
    StubServer.ensureStarted()
    println("stub server listening on http://localhost:${StubServer.port}")
}
