/*
 * Stand-in for the autopush push server, on this machine only: a small WebSocket server that speaks
 * what the app's ClientMessage and ServerMessage speak (hello, register, unregister, ping, ack),
 * and takes an HTTP POST to an endpoint as a push for that endpoint's channel.
 */
package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AutopushStandIn(port: Int = 0) {
    private val uaids = ConcurrentHashMap.newKeySet<String>()
    private val sessions = ConcurrentHashMap<String, DefaultWebSocketServerSession>()

    /** Endpoint id to the (uaid, channelID) that it pushes to. */
    val channels = ConcurrentHashMap<String, Pair<String, String>>()

    /** The uaid each hello brought ("" for none), and the versions acked. */
    val hellos = CopyOnWriteArrayList<String>()
    val acks = CopyOnWriteArrayList<String>()

    private val server: EmbeddedServer<*, *> = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(WebSockets)
        routing {
            webSocket("/") { serve() }
            post("/push/{id}") {
                val (uaid, channelId) = channels[call.parameters["id"]]
                    ?: return@post call.respond(HttpStatusCode.NotFound)
                val session = sessions[uaid] ?: return@post call.respond(HttpStatusCode.ServiceUnavailable)
                val data = Base64.getUrlEncoder().withoutPadding().encodeToString(call.receive<ByteArray>())
                // The notification here never has a headers object and ignores the request's
                // encoding headers. Autopush sends the encryption headers along with the data.
                session.send(Frame.Text(buildJsonObject {
                    put("messageType", "notification")
                    put("channelID", channelId)
                    put("version", newId())
                    put("data", data)
                }.toString()))
                call.respond(HttpStatusCode.Created)
            }
        }
    }.start()

    private val port = runBlocking { server.engine.resolvedConnectors().first().port }

    val url = "ws://127.0.0.1:${this.port}/"

    fun stop() = server.stop(100, 1000)

    /** Closes every client's socket, as a server going away would. */
    fun dropConnections() = runBlocking { sessions.values.forEach { it.close() } }

    private suspend fun DefaultWebSocketServerSession.serve() {
        var uaid = ""
        try {
            for (frame in incoming) {
                val message = Json.parseToJsonElement((frame as? Frame.Text ?: continue).readText()).jsonObject
                val channelId = message["channelID"]?.jsonPrimitive?.content ?: ""
                val reply = when (message["messageType"]?.jsonPrimitive?.content) {
                    "hello" -> {
                        val asked = message["uaid"]?.jsonPrimitive?.content ?: ""
                        hellos += asked
                        uaid = asked.takeIf { it in uaids } ?: newId().also { uaids += it }
                        sessions[uaid] = this
                        buildJsonObject { put("messageType", "hello"); put("uaid", uaid); put("status", 200) }
                    }
                    "register" -> {
                        val id = channels.entries.firstOrNull { it.value == uaid to channelId }?.key
                            ?: newId().also { channels[it] = uaid to channelId }
                        buildJsonObject {
                            put("messageType", "register"); put("channelID", channelId); put("status", 200)
                            put("pushEndpoint", "http://127.0.0.1:$port/push/$id")
                        }
                    }
                    "unregister" -> {
                        channels.values.remove(uaid to channelId)
                        buildJsonObject { put("messageType", "unregister"); put("channelID", channelId); put("status", 200) }
                    }
                    "ack" -> {
                        // Acks are only recorded here, and an unacked version is never sent again.
                        // Autopush delivers unacked messages again when the client reconnects.
                        message["updates"]!!.jsonArray.forEach { acks += it.jsonObject["version"]!!.jsonPrimitive.content }
                        null
                    }
                    null -> if (message.isEmpty()) JsonObject(emptyMap()) else null
                    else -> null
                }
                if (reply != null) send(Frame.Text(reply.toString()))
            }
        } finally {
            sessions.remove(uaid, this)
        }
    }

    private fun newId() = UUID.randomUUID().toString().replace("-", "")
}

/** Runs the stand-in on the port given (8765 if none) until stopped. */
fun main(args: Array<String>) {
    val standIn = AutopushStandIn(args.firstOrNull()?.toInt() ?: 8765)
    println("Autopush stand-in listening at ${standIn.url}")
    Thread.currentThread().join()
}
