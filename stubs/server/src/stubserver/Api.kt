// Stand-in for the app's own server (not the real service): routing and helpers for
// <base>/api/v1/u/..., the files it serves (/files/...) and the links it makes (/rapidcard/...).
// Conventions (jobs.md §4): String, Int and Boolean replies are plain text; everything else is
// Gson JSON with the app's field names, nulls written, dates as yyyy-MM-dd'T'HH:mm:ss.SSS (GMT);
// @Field params come as a form body; id lists as [1,2]; images as a raw image/jpeg body; the
// Device header names the caller ("<<null>>" before registration).
package stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Registers the app's own server on [server]; state starts fresh with seed.json loaded. */
fun registerApi(server: HttpServer) {
    Store.reset()
    val router = Router()
    Users.routes(router)
    Cards.routes(router)
    Recognize.routes(router)
    Connect.routes(router)
    Contacts.routes(router)
    Events.routes(router)
    Actions.routes(router)
    server.createContext(Http.PREFIX) { router.handle(it) }
    server.createContext("/files/") { Http.serve(it) { Cards.serveFile(it) } }
    server.createContext("/rapidcard/") { Http.serve(it) { Actions.servePage(it) } }
}

/** A reply; status 204 and Empty mean no body (Retrofit's Completable). */
sealed class Reply(val status: Int) {
    class Text(val text: String, status: Int = 200) : Reply(status)
    class Json(val value: Any?, status: Int = 200) : Reply(status)
    class Bytes(val bytes: ByteArray, val contentType: String) : Reply(200)
    object Empty : Reply(204)
}

class HttpError(val status: Int, message: String) : RuntimeException(message)

fun notFound(what: String): Nothing = throw HttpError(404, "$what not found")
fun badRequest(why: String): Nothing = throw HttpError(400, why)

object Http {
    const val PREFIX = "/api/v1/u/"

    private fun dateFormats() = listOf("yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss").map {
        SimpleDateFormat(it, Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
    }

    /** Like the app's: nulls written, Date as yyyy-MM-dd'T'HH:mm:ss.SSS read back as GMT. */
    val gson: Gson = GsonBuilder()
        .serializeNulls()
        .registerTypeAdapter(Date::class.java, JsonSerializer<Date> { d, _, _ -> JsonPrimitive(dateFormats()[0].format(d)) })
        .registerTypeAdapter(Date::class.java, JsonDeserializer { j, _, _ ->
            dateFormats().firstNotNullOfOrNull { f -> runCatching { f.parse(j.asString) }.getOrNull() }
        })
        .create()

    fun decodeSegment(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

    fun parseForm(s: String?): Map<String, String> {
        if (s.isNullOrEmpty()) return emptyMap()
        return s.split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            val k = if (i < 0) it else it.substring(0, i)
            val v = if (i < 0) "" else it.substring(i + 1)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
    }

    /** "[1,2]", "1,2", "1" or "[]" to a list of ints. */
    fun parseIds(s: String): List<Int> =
        s.trim().removePrefix("[").removeSuffix("]").split(',')
            .map { it.trim().trim('"') }.filter { it.isNotEmpty() }
            .map { it.toIntOrNull() ?: badRequest("not an id: $it") }

    /** "[English,Russian]" to its names. */
    fun parseNames(s: String?): List<String> =
        s.orEmpty().trim().removePrefix("[").removeSuffix("]").split(',')
            .map { it.trim().trim('"') }.filter { it.isNotEmpty() }

    fun send(ex: HttpExchange, reply: Reply) {
        val (type, bytes) = when (reply) {
            is Reply.Text -> "text/plain; charset=utf-8" to reply.text.toByteArray()
            is Reply.Json -> "application/json; charset=utf-8" to gson.toJson(reply.value).toByteArray()
            is Reply.Bytes -> reply.contentType to reply.bytes
            Reply.Empty -> null to ByteArray(0)
        }
        if (type != null) ex.responseHeaders.set("Content-Type", type)
        if (bytes.isEmpty()) ex.sendResponseHeaders(reply.status, -1)
        else {
            ex.sendResponseHeaders(reply.status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        ex.close()
    }

    /** Runs [body], turning HttpError and bad JSON into text replies, and logs one line. */
    fun serve(ex: HttpExchange, body: () -> Reply) {
        val reply = try {
            body()
        } catch (e: HttpError) {
            Reply.Text(e.message ?: "error", e.status)
        } catch (e: JsonParseException) {
            Reply.Text("bad JSON: ${e.message}", 400)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply.Text("server error: $e", 500)
        }
        log("${ex.requestMethod} ${ex.requestURI} -> ${reply.status}")
        try { send(ex, reply) } catch (e: Exception) { log("send failed: $e") }
    }

    fun log(line: String) {
        if (System.getProperty("stub.server.quiet") == null) println("[stub-server] $line")
    }
}

/** One request to <base>/api/v1/u/...; segs are the decoded path segments after the prefix. */
class Call(val ex: HttpExchange, val segs: List<String>) {
    val method: String = ex.requestMethod.uppercase()
    val query: Map<String, String> by lazy { Http.parseForm(ex.requestURI.rawQuery) }
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    val form: Map<String, String> by lazy { Http.parseForm(String(body, Charsets.UTF_8)) }
    val deviceToken: String? = ex.requestHeaders.getFirst("Device")?.trim()?.takeIf { it.isNotEmpty() && it != "<<null>>" }
    /** "http://host:port" as the caller reached us: the links this server makes start with it. */
    val base: String = "http://" + (ex.requestHeaders.getFirst("Host") ?: "localhost:${StubServer.port}")

    fun device(): DeviceRec = deviceToken?.let { Store.devices[it] } ?: throw HttpError(401, "unknown device: register first (POST devices)")
    fun user(): User = Store.userOf(device())

    fun int(i: Int): Int = segs[i].toIntOrNull() ?: notFound("'${segs[i]}'")
    fun ids(i: Int): List<Int> = Http.parseIds(segs[i])
    fun field(name: String): String = form[name] ?: badRequest("missing form field '$name'")
    fun <T> json(cls: Class<T>): T =
        Http.gson.fromJson(String(body, Charsets.UTF_8), cls) ?: badRequest("empty body")
    fun image(): ByteArray = body.takeIf { it.isNotEmpty() } ?: badRequest("empty image body")
}

class Route(val method: String, val pattern: List<String>, val locked: Boolean, val handler: (Call) -> Reply) {
    fun matches(segs: List<String>) = pattern.size == segs.size &&
        pattern.indices.all { pattern[it].startsWith("{") || pattern[it] == segs[it] }
    /** literal segments first: "contacts/badgeCount" beats "contacts/{id}" */
    val literals = pattern.count { !it.startsWith("{") }
}

class Router {
    private val routes = mutableListOf<Route>()

    /** Adds a route; handlers run under the Store lock unless locked = false. */
    fun on(method: String, path: String, locked: Boolean = true, handler: (Call) -> Reply) {
        routes += Route(method, path.split('/'), locked, handler)
    }

    fun handle(ex: HttpExchange) = Http.serve(ex) {
        val segs = ex.requestURI.rawPath.removePrefix(Http.PREFIX).trimEnd('/').split('/').map { Http.decodeSegment(it) }
        val call = Call(ex, segs)
        val candidates = routes.filter { it.matches(segs) }.sortedByDescending { it.literals }
        val route = candidates.firstOrNull { it.method == call.method }
            ?: if (candidates.isEmpty()) notFound("no such call") else throw HttpError(405, "method not allowed")
        if (route.locked) synchronized(Store) { route.handler(call) } else route.handler(call)
    }
}

fun json(value: Any?) = Reply.Json(value)
fun text(value: Any) = Reply.Text(value.toString())
