/*
 * Drives the distributor end to end through broadcasts and the test server: registration and
 * endpoints, delivery of a posted push, registering again, unregistration, server-side drops,
 * failed registrations and migration. Each test waits for the broadcasts it expects rather than
 * assuming when they are sent.
 */
package nl.jalnevia.pulse

import android.content.ComponentName
import android.content.pm.PackageManager
import java.net.HttpURLConnection
import java.net.URL
import nl.jalnevia.pulse.data.PulseDatabase
import nl.jalnevia.pulse.data.PulseMigrationManager
import nl.jalnevia.pulse.receiver.PulseRegisterReceiver
import nl.jalnevia.pulse.service.PulseForegroundService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.symevik.android.distributor.ACTION_MESSAGE
import org.symevik.android.distributor.ACTION_NEW_ENDPOINT
import org.symevik.android.distributor.ACTION_REGISTRATION_FAILED
import org.symevik.android.distributor.ACTION_UNREGISTERED
import org.symevik.android.distributor.ChannelCreationStatus
import org.symevik.android.distributor.EXTRA_BYTES_MESSAGE
import org.symevik.android.distributor.EXTRA_ENDPOINT
import org.symevik.android.distributor.EXTRA_FAILED_REASON
import org.symevik.android.distributor.EXTRA_NEW_DISTRIBUTOR
import org.symevik.android.distributor.FailedReason
import stubs.RobolectricHost

@RunWith(RobolectricTestRunner::class)
class DistributorTest : StandInTest() {
    private fun endpoint(token: String, pkg: String, vapid: String? = null): String {
        register(token, pkg, vapid)
        // lastOrNull, so a token registered again returns its newest endpoint.
        val intent = await("endpoint of $token") { sent(ACTION_NEW_ENDPOINT, token).lastOrNull() }
        assertEquals(pkg, intent.`package`)
        return intent.getStringExtra(EXTRA_ENDPOINT)!!
    }

    @Test fun registerGivesEachAppItsEndpointAndPushesReachIt() {
        val first = endpoint("t1", "com.example.one")
        val second = endpoint("t2", "com.example.two")
        // Endpoints are HTTP URLs on the server's host and port, whose own URL starts with ws:.
        assertTrue(first.startsWith(server.url.replace("ws:", "http:")))
        assertNotEquals(first, second)

        // The bytes 0 and -1 check that the payload passes through unchanged rather than as text.
        val body = byteArrayOf(0, 1, 2, -1, 'h'.code.toByte())
        val post = URL(second).openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.outputStream.use { it.write(body) }
        // 201 Created, the server accepting the push.
        assertEquals(201, post.responseCode)
        val message = await("message") { sent(ACTION_MESSAGE, "t2").firstOrNull() }
        assertEquals("com.example.two", message.`package`)
        assertArrayEquals(body, message.getByteArrayExtra(EXTRA_BYTES_MESSAGE))
        // The delivery is acknowledged to the server once.
        awaitTrue("ack") { server.acks.size == 1 }
        assertTrue(sent(ACTION_MESSAGE, "t1").isEmpty())
    }

    @Test fun sameTokenResendsItsEndpointAndAnotherVapidRegistersAgain() {
        val endpoint = endpoint("t1", "com.example.one", "key1")
        // Same token and same vapid: the stored endpoint is resent, so it appears twice.
        register("t1", "com.example.one", "key1")
        RobolectricHost.pump()
        assertEquals(listOf(endpoint, endpoint), sent(ACTION_NEW_ENDPOINT, "t1").map { it.getStringExtra(EXTRA_ENDPOINT) })
        // Another vapid updates the row and the backend, which brings a third endpoint but no new
        // row.
        register("t1", "com.example.one", "key2")
        awaitTrue("endpoint after the new vapid") { sent(ACTION_NEW_ENDPOINT, "t1").size == 3 }
        assertEquals(1, PulseDatabase.getInstance(app).countApps())
    }

    @Test fun registerWithoutTokenChangesNothing() {
        // A null token makes onReceive return before any lookup, so no row is stored and no
        // service is started.
        register(null, "com.example.one")
        RobolectricHost.pump()
        assertEquals(0, PulseDatabase.getInstance(app).countApps())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun unregisterTellsTheAppDropsTheChannelAndTheLastStopsTheService() {
        endpoint("t1", "com.example.one")
        assertEquals(1, server.channels.size)
        // The row is only disabled here; it is gone by the count below, once the server has
        // dropped the channel.
        unregister("t1")
        assertEquals("com.example.one", await("unregistered") { sent(ACTION_UNREGISTERED, "t1").firstOrNull() }.`package`)
        awaitTrue("channel dropped on the server") { server.channels.isEmpty() }
        awaitTrue("service stopped") { !PulseForegroundService.isServiceStarted() }
        assertEquals(0, PulseDatabase.getInstance(app).countApps())
        // Only one notice, since the row was disabled before it was deleted.
        assertEquals(1, sent(ACTION_UNREGISTERED, "t1").size)
    }

    @Test fun serverSideUnregisterAndFailedRegistrationTellTheApp() {
        val db = PulseDatabase.getInstance(app)
        // The rows are written straight to the database, so c1 and c2 exist only locally.
        db.registerApp("com.example.one", "t1", "c1", null, null, null)
        db.registerApp("com.example.two", "t2", "c2", null, null, null)
        // c1 is not disabled, so its app is told.
        PulseDistributor.deleteChannelFromServer(app, "c1")
        assertEquals(1, sent(ACTION_UNREGISTERED, "t1").size)
        // The failure sends the reason by enum name and deletes c2, which leaves no rows.
        PulseDistributor.finishRegistration(app, ChannelCreationStatus.Error("c2", FailedReason.NETWORK))
        assertEquals("NETWORK", sent(ACTION_REGISTRATION_FAILED, "t2").single().getStringExtra(EXTRA_FAILED_REASON))
        assertEquals(0, db.countApps())
    }

    @Test fun migrateTellsEachAppAndDisablesTheReceiverUntilReactivated() {
        endpoint("t1", "com.example.one")
        endpoint("t2", "com.example.two")
        // Only enabled apps are migrated; each is told of the new distributor before its row is
        // disabled.
        PulseMigrationManager.migrate(app, "org.example.other")
        for (token in listOf("t1", "t2")) {
            assertEquals("org.example.other", sent(ACTION_UNREGISTERED, token).single().getStringExtra(EXTRA_NEW_DISTRIBUTOR))
        }
        val receiver = ComponentName(app, PulseRegisterReceiver::class.java)
        // The register receiver is disabled, so further REGISTER intents no longer reach the
        // distributor.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(receiver))
        awaitTrue("channels dropped on the server") { server.channels.isEmpty() }
        awaitTrue("service stopped") { !PulseForegroundService.isServiceStarted() }
        PulseMigrationManager.reactivate(app)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(receiver))
    }
}
