/*
 * Runs the connection against the test server: a first connect, a dropped connection and its
 * backoff restart, a network loss and return, repeated failures, and the bookkeeping of
 * PulseSourceManager on its own. Restarts are driven by moving the main looper clock past the
 * delay the worker posted with.
 */
package nl.jalnevia.pulse

import android.content.Intent
import android.os.Looper
import java.time.Duration
import nl.jalnevia.pulse.autopush.AutopushConnection
import nl.jalnevia.pulse.callback.PulseNetworkCallbackFactory
import nl.jalnevia.pulse.service.ConnectionAttempt
import nl.jalnevia.pulse.service.PulseForegroundService
import nl.jalnevia.pulse.service.PulseSourceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowPowerManager
import org.symevik.android.distributor.ACTION_NEW_ENDPOINT
import org.symevik.android.distributor.ACTION_TEMP_UNAVAILABLE
import org.symevik.android.distributor.EXTRA_NEW_DISTRIBUTOR
import stubs.RobolectricHost

@RunWith(RobolectricTestRunner::class)
class ConnectionTest : StandInTest() {
    private fun connect(): PulseForegroundService {
        // The first registration starts the service through the counter refresh; the endpoint
        // arrives only after the connection and channel creation.
        register("t1", "com.example.one")
        await("endpoint") { sent(ACTION_NEW_ENDPOINT, "t1").firstOrNull() }
        return RobolectricHost.service(PulseForegroundService::class.java)!!
    }

    /** Waits for the connection to end, then runs the restart that it scheduled. */
    private fun runScheduledRestart(delay: Long? = PulseSourceManager.timeout) {
        // The restart is posted once the connection ends, so the clock must not move earlier.
        awaitTrue("connection ended") { !AutopushConnection.isConnectingOrConnected }
        // The default delay is read at call time from the failures counted so far; it is null with
        // none, so callers need a counted failure or an explicit delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay!!))
    }

    @Test fun firstRegistrationStartsTheServiceWhichConnects() {
        val service = connect()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // The wake lock taken for connecting is already released once the endpoint has arrived.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // One hello with an empty uaid, since the first connection has none yet.
        assertEquals(listOf(""), server.hellos)
        assertEquals(1, server.channels.size)
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_LOW))
        RobolectricHost.pump()
        assertTrue(ShadowLog.getLogsForTag("PulseBattery").any { it.msg == "Battery low" })
    }

    @Test fun droppedConnectionComesBackAfterTheTimeoutWithTheSameUaidAndUnregistersWhatWasDropped() {
        connect()
        val uaid = server.channels.values.single().first
        server.dropConnections()
        awaitTrue("failure counted") { PulseSourceManager.nFails == 1 }
        // Unregistered while disconnected, so the channel drop reaches the server only after the
        // reconnect.
        unregister("t1")
        // One failure, so the restart waits 2 000 ms.
        runScheduledRestart()
        awaitTrue("hello again") { server.hellos.size == 2 }
        // The second hello sends the saved uaid back rather than an empty one.
        assertEquals(uaid, server.hellos[1])
        awaitTrue("channel dropped on the server") { server.channels.isEmpty() }
    }

    @Test fun networkBackOnlineRestartsTheConnection() {
        connect()
        val network = ShadowNetwork.newInstance(1)
        val callback = PulseNetworkCallbackFactory.instance!!
        // Called by hand on the registered instance; onLost clears hasInternet, so the later
        // onAvailable counts as a return.
        callback.onLost(network)
        server.dropConnections()
        awaitTrue("connection ended") { !AutopushConnection.isConnectingOrConnected }
        RobolectricHost.pump()
        callback.onAvailable(network)
        // A fixed 500 ms rather than the failure timeout, which may be null here.
        runScheduledRestart(500)
        awaitTrue("hello again") { server.hellos.size == 2 }
    }

    @Test fun twoFailuresInARowTellTheAppsAndTheNextConnectResendsEndpointsAndRegistersThePending() {
        connect()
        // Later connects go to an address where the test server does not listen, so each restart
        // fails.
        useServer("ws://127.0.0.1:1/")
        server.dropConnections()
        awaitTrue("first failure") { PulseSourceManager.nFails == 1 }
        // After one failure the apps are not told yet; the notice comes with the second.
        assertTrue(sent(ACTION_TEMP_UNAVAILABLE, "t1").isEmpty())
        // The first restart comes after 2 000 ms, fails, and brings nFails to two.
        runScheduledRestart()
        val unavailable = await("temporarily unavailable") { sent(ACTION_TEMP_UNAVAILABLE, "t1").firstOrNull() }
        assertEquals("com.example.one", unavailable.`package`)
        assertFalse(unavailable.hasExtra(EXTRA_NEW_DISTRIBUTOR))
        // While failures are many, refresh does not run the worker, so t2 gets no endpoint yet.
        register("t2", "com.example.two")
        RobolectricHost.pump()
        assertTrue(sent(ACTION_NEW_ENDPOINT, "t2").isEmpty())
        useServer(server.url)
        // With nFails at two, this restart waits 4 000 ms and reaches the restored server.
        runScheduledRestart()
        // On success, t1's endpoint is sent a second time, and the channel registered meanwhile
        // gets its first.
        awaitTrue("endpoint resent") { sent(ACTION_NEW_ENDPOINT, "t1").size == 2 }
        await("endpoint of the app registered meanwhile") { sent(ACTION_NEW_ENDPOINT, "t2").firstOrNull() }
    }

    @Test fun onlyTheCurrentSourceCountsAndTheTimeoutGrows() {
        val old = ConnectionAttempt()
        val current = ConnectionAttempt()
        PulseSourceManager.newSource(old)
        PulseSourceManager.newSource(current)
        PulseSourceManager.setConnected(app, current)
        assertFalse(PulseSourceManager.addFail(app, old))
        assertNull(PulseSourceManager.timeout)
        assertTrue(PulseSourceManager.addFail(app, current))
        // 1 000 shifted by one failure gives 2 000 ms; the second failure makes it 4 000.
        val first = PulseSourceManager.timeout!!
        assertTrue(PulseSourceManager.addFail(app, current))
        assertTrue(PulseSourceManager.timeout!! > first)
        // A stale attempt's connect changes nothing, so nFails stays at 2.
        PulseSourceManager.setConnected(app, old)
        assertEquals(2, PulseSourceManager.nFails)
        PulseSourceManager.setConnected(app, current)
        // No failures, and networkLost was cleared by newSource, so no restart is due.
        assertFalse(PulseSourceManager.hasFailed)
    }
}
