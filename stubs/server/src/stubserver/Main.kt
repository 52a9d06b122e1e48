// Stand-in server (not the real services): the app's own server and the OAuth2 token endpoint that
// identitykit talks to, in one small in-memory program on the JDK's HttpServer.
// Start: mvn -q test-compile exec:exec@server   (port: -Dstub.server.port=8090)
package stubserver

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object StubServer {
    val port: Int get() = System.getProperty("stub.server.port", "8090").toInt()
    private var server: HttpServer? = null

    /** Starts the server once per JVM; tests and the app session call this before they run. */
    @Synchronized
    fun ensureStarted(): HttpServer = server ?: start(port).also { server = it }

    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        registerOAuth(server)
        registerApi(server)
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
        return server
    }
}

fun main() {
    StubServer.ensureStarted()
    println("stub server listening on http://localhost:${StubServer.port}")
}
