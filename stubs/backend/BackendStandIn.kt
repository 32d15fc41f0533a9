// Stand-in for the SDK's back end, which can't be had here: an HTTP server on 127.0.0.1 that checks
// the public id and HMAC-SHA384 body signature, registers devices and keeps what they send.
// Arguments: <port, 0 for any free one> <public id> <shared secret>.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class BackendStandIn(private val publicId: String, secret: String, port: Int = 0) : AutoCloseable {
    /** A registered device and what it sent. */
    class Device {
        @Volatile var name: String? = null
        @Volatile var context: JsonObject? = null
        val technicalLogs = CopyOnWriteArrayList<JsonObject>()
        val businessLogs = CopyOnWriteArrayList<JsonObject>()
    }

    /** Registered devices by client id. */
    val devices = ConcurrentHashMap<String, Device>()
    private val mac = Mac.getInstance("HmacSHA384").apply { init(SecretKeySpec(secret.encodeToByteArray(), "HmacSHA384")) }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/", ::handle)
        start()
    }
    val baseUrl = "http://127.0.0.1:${server.address.port}/"

    private fun handle(exchange: HttpExchange) = exchange.use {
        val body = it.requestBody.readBytes()
        val (status, answer) = when {
            it.requestHeaders.getFirst("X-Public-Id") != publicId -> 401 to "unknown public id"
            it.requestHeaders.getFirst("X-Signature") != sign(body) -> 401 to "wrong signature"
            else -> route(it.requestURI.path.substringAfter("/api/client/"), Json.parseToJsonElement(body.decodeToString()).jsonObject)
        }
        println("$status ${it.requestURI.path}: $answer")
        val bytes = answer.encodeToByteArray()
        it.sendResponseHeaders(status, bytes.size.toLong())
        it.responseBody.write(bytes)
    }

    @Synchronized
    private fun sign(body: ByteArray): String = Base64.getEncoder().encodeToString(mac.doFinal(body))

    private fun route(path: String, request: JsonObject): Pair<Int, String> {
        val clientId = request.getValue("clientId").jsonPrimitive.content
        if (path == "devices/registration") devices[clientId] = Device()
        val device = devices[clientId] ?: return 403 to "unregistered client $clientId"
        when (path) {
            "devices/rename" -> device.name = request.getValue("name").jsonPrimitive.content
            "devices/context" -> device.context = request
            "event-logs/technical" -> request.getValue("logs").jsonArray.mapTo(device.technicalLogs) { it.jsonObject }
            "event-logs/business" -> request.getValue("logs").jsonArray.mapTo(device.businessLogs) { it.jsonObject }
            "systems/heartbeat" -> return 200 to """{"serverTime":"${Instant.now()}"}"""
            "devices/registration" -> Unit
            else -> return 404 to "no such path"
        }
        return 200 to "{}"
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    println("Back-end stand-in listening at ${BackendStandIn(args[1], args[2], args[0].toInt()).baseUrl}")
}
