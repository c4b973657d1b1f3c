/*
 * Checks, by example, which JSON the server parser accepts and how client messages are written.
 */
package nl.jalnevia.pulse.autopush

import org.junit.Assert.assertEquals
import org.junit.Test

class AutopushMessagesTest {
    @Test fun serverMessagesParseByTheirRules() {
        // A status given as the string "200" is read as the number 200.
        assertEquals(ServerMessage.Register("c", 200, null), ServerMessage.parse("""{"messageType":"register","channelID":"c","status":"200"}"""))
        // A fractional status, 2.5, gives 0.
        assertEquals(ServerMessage.Hello("u", 0), ServerMessage.parse("""{"messageType":"hello","uaid":"u","status":2.5}"""))
        assertEquals(ServerMessage.Unknown, ServerMessage.parse("""{"messageType":"notification","channelID":"c"}"""))
        // An empty object is a Ping. An object without messageType, or a JSON array, is Unknown.
        assertEquals(ServerMessage.Ping, ServerMessage.parse("{}"))
        assertEquals(ServerMessage.Unknown, ServerMessage.parse("""{"status":200}"""))
        assertEquals(ServerMessage.Unknown, ServerMessage.parse("[1]"))
        val push = ServerMessage.parse("""{"messageType":"notification","channelID":"c","version":"v","headers":{"n":1}}""")
        // A numeric header value comes back as the string "1".
        assertEquals(ServerMessage.Notification("c", "v", null, mapOf("n" to "1")), push)
    }

    @Test fun clientMessagesLeaveOutWhatIsNull() {
        // A null channel list is written as an empty array, and a null key is left out entirely.
        assertEquals("""{"messageType":"hello","channelIDs":[]}""", ClientMessage.Hello(null).toJson())
        assertEquals("""{"messageType":"register","channelID":"c"}""", ClientMessage.Register("c", null).toJson())
    }
}
