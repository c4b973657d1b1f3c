/*
 * Builds the JSON text for each message the client sends. Each subclass holds its own fields, and
 * its toJson renders them with kotlinx.serialization builders, tagging every message except Ping
 * with a messageType. Nullable fields are left out rather than written as JSON null.
 */
package nl.jalnevia.pulse.autopush

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Client -> server autopush messages. */
internal sealed class ClientMessage {
    /**
     * Returns compact JSON text. Ping returns a fixed literal instead of a built object.
     */
    abstract fun toJson(): String

    data class Hello(
        /** Left out of the message when null. */
        val uaid: String?,
    ) : ClientMessage() {
        override fun toJson(): String = buildJsonObject {
            put("messageType", "hello")
            if (uaid != null) put("uaid", uaid)
            // channelIDs is always sent as an empty array, so hello never lists existing channels.
            put("channelIDs", buildJsonArray {})
        }.toString()
    }

    /** Keepalive, sent as an empty JSON object. */
    data object Ping : ClientMessage() {
        override fun toJson(): String = "{}"
    }

    data class Register(
        val channelId: String,
        val vapidKey: String?,
    ) : ClientMessage() {
        override fun toJson(): String = buildJsonObject {
            put("messageType", "register")
            put("channelID", channelId)
            if (vapidKey != null) put("key", vapidKey)
        }.toString()
    }

    data class Unregister(val channelId: String) : ClientMessage() {
        override fun toJson(): String = buildJsonObject {
            put("messageType", "unregister")
            put("channelID", channelId)
        }.toString()
    }

    data class Ack(
        val channelId: String,
        val version: String,
    ) : ClientMessage() {
        /**
         * Each Ack carries exactly one update. For example, Ack("c1", "5") yields
         * {"messageType":"ack","updates":[{"channelID":"c1","version":"5"}]}.
         */
        override fun toJson(): String = buildJsonObject {
            put("messageType", "ack")
            put("updates", buildJsonArray {
                add(buildJsonObject {
                    put("channelID", channelId)
                    put("version", version)
                })
            })
        }.toString()
    }
}
