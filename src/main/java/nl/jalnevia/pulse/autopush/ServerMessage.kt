package nl.jalnevia.pulse.autopush

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Reads the JSON text of server messages. */
internal val json: Json = Json

/** Server -> client autopush messages. Unparseable or unrecognised input parses to [Unknown]. */
internal sealed class ServerMessage {
    data class Hello(val uaid: String, val status: Int) : ServerMessage()
    data class Register(
        val channelId: String,
        val status: Int,
        /** null when absent. */
        val pushEndpoint: String?,
    ) : ServerMessage()

    data class Unregister(val channelId: String, val status: Int) : ServerMessage()

    data class Notification(
        val channelId: String,
        val version: String,
        /** Payload; null when absent. */
        val data: String?,
        /** Message headers; null when absent. */
        val headers: Map<String, String>?,
    ) : ServerMessage()

    /** Keepalive: messageType "ping" or an empty JSON object. */
    data object Ping : ServerMessage()

    /** Unparseable or unrecognised message. */
    data object Unknown : ServerMessage()

    companion object {
        fun parse(text: String): ServerMessage {
            // Invalid JSON and top-level values that are not objects both give Unknown instead of
            // throwing.
            val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
                ?: return Unknown
            // A missing, JSON null, object or array messageType takes the null branch below.
            val messageType = obj.stringOrNull("messageType")
            // A missing required id or version makes the whole message Unknown, while a missing or
            // non-integer status becomes 0.
            return when (messageType) {
                "hello" -> Hello(
                    uaid = obj.stringOrNull("uaid") ?: return Unknown,
                    status = obj.intOrNull("status") ?: 0,
                )
                "register" -> Register(
                    channelId = obj.stringOrNull("channelID") ?: return Unknown,
                    status = obj.intOrNull("status") ?: 0,
                    pushEndpoint = obj.stringOrNull("pushEndpoint"),
                )
                "unregister" -> Unregister(
                    channelId = obj.stringOrNull("channelID") ?: return Unknown,
                    status = obj.intOrNull("status") ?: 0,
                )
                "notification" -> Notification(
                    channelId = obj.stringOrNull("channelID") ?: return Unknown,
                    version = obj.stringOrNull("version") ?: return Unknown,
                    data = obj.stringOrNull("data"),
                    // A header whose value is an object or array is left out.
                    headers = (obj["headers"] as? JsonObject)?.filterValues { it is JsonPrimitive }
                        ?.mapValues { it.value.jsonPrimitive.content },
                )
                "ping" -> Ping
                // No messageType: an empty object is a keepalive.
                null -> if (obj.isEmpty()) Ping else Unknown
                else -> Unknown
            }
        }

        /**
         * Null for a missing key, a JSON null, or an object or array value; numbers and booleans
         * come back as their text, so 5 gives "5".
         */
        private fun JsonObject.stringOrNull(key: String): String? =
            (this[key] as? JsonPrimitive)?.contentOrNull

        /**
         * Accepts both 200 and "200"; a fractional or out-of-range value such as 2.5 or 3000000000
         * gives null.
         */
        private fun JsonObject.intOrNull(key: String): Int? =
            (this[key] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
    }
}
