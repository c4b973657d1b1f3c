package nl.jalnevia.pulse.autopush

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import androidx.core.content.edit
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import nl.jalnevia.pulse.PulseDistributor
import nl.jalnevia.pulse.callback.PulseNetworkCallbackFactory
import nl.jalnevia.pulse.data.PulseDatabase
import nl.jalnevia.pulse.service.ConnectionAttempt
import nl.jalnevia.pulse.service.PulseForegroundService
import nl.jalnevia.pulse.service.PulseRestartWorker
import nl.jalnevia.pulse.service.PulseSourceManager
import org.symevik.android.distributor.ChannelCreationStatus
import org.symevik.android.distributor.FailedReason

/**
 * Tag for log lines written from this file.
 */
private const val TAG = "AutopushConnection"

/**
 * Keeps one WebSocket open to the Mozilla autopush server. Everything is multiplexed over it: several apps appear as
 * distinct `channelID`s.
 */
object AutopushConnection {
    /** Replaced whenever a connection is (re)started, so a callback from a previous connection cannot stop the new one */
    @Volatile private var currentAttempt: ConnectionAttempt? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val client: HttpClient by lazy { HttpClient(OkHttp) { install(WebSockets) } }

    private const val API_URL: String = "wss://push.services.mozilla.com/"

    /** The live session, or `null` if connecting is still busy, or the connection dropped. */
    @Volatile internal var session: DefaultClientWebSocketSession? = null

    /** The running connect-and-read loop. */
    @Volatile private var connectionJob: Job? = null


    /** A quiet stretch — nothing received for this long — means the session is checked with a ping. */
    internal val idlePingAfter = 60.seconds

    /** How long a pinged session may stay silent before it is declared dead and dropped. */
    internal val pingReplyTimeout = 30.seconds

    /** Whether the socket is open and the session can take a `register`/`unregister` right now. */
    val isConnected: Boolean get() = session != null

    /** Whether a connect is in progress or one is already established — used to avoid a double connect. */
    val isConnectingOrConnected: Boolean get() = session != null || connectionJob?.isActive == true


    /**
     * Connects to the autopush server and keeps reading until the session drops or the job is cancelled. [releaseLock]
     * is invoked once the connection is settled — as soon as the socket is open, or if the attempt ends first.
     */
    fun start(context: Context, releaseLock: () -> Unit) {
        val attempt = ConnectionAttempt()
        // Set before the coroutine starts so callbacks from an older attempt already see they are
        // stale.
        currentAttempt = attempt
        var lockReleased = false
        // Called both when the socket opens and in finally; the flag guarantees releaseLock runs
        // exactly once per attempt.
        fun releaseOnce() { if (!lockReleased) { lockReleased = true; releaseLock() } }

        PulseSourceManager.newSource(attempt)

        connectionJob = scope.launch {
            try {
                client.webSocket(serverUrl(context)) {
                    // Set before the lock is released, so isConnected is true by the time the
                    // caller resumes.
                    session = this

                    // The socket is open, so the connection is settled
                    // OK to drop the partial wake lock now
                    releaseOnce()
                    PulseSourceManager.setConnected(context, attempt)

                    Log.d(TAG, "Connected at ${SystemClock.elapsedRealtime()} ms since boot")

                    // On first run the stored uaid is null, so the server's reply takes the
                    // new-uaid branch of onHello.
                    send(Frame.Text(ClientMessage.Hello(getUaid(context)).toJson()))

                    var outstandingPing = false
                    while (true) {
                        // The read timeout alternates: 60 s of silence triggers a ping, after
                        // which the session gets only 30 s to produce any frame, so a dead socket
                        // is dropped within about 90 s of the last frame.
                        val frame = withTimeoutOrNull(if (outstandingPing) pingReplyTimeout else idlePingAfter) {
                            incoming.receive()
                        }

                        if (frame == null) {
                            // Throwing leaves the webSocket block; the catch logs it and the
                            // finally clears the session and may schedule a restart.
                            if (outstandingPing) throw IllegalStateException(
                                "No reply to our ping within $pingReplyTimeout — treating connection as dead."
                            )

                            send(Frame.Text(ClientMessage.Ping.toJson()))
                            outstandingPing = true
                            continue
                        }

                        if (frame is Frame.Text) handleMessage(context, this, frame.readText())

                        // Any frame, not just text, proves the socket is alive and clears the
                        // pending ping.
                        outstandingPing = false
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "Connection ended: ${e.message}")
            } finally {
                // Settle the wake lock no matter how the attempt ended (never opened, failed, or was cancelled)
                releaseOnce()
                // Cleared before onDisconnected so isConnected is already false when a restart is
                // considered; only by the latest attempt, so an older one ending late leaves a newer
                // session alone.
                if (attempt == currentAttempt) session = null
                onDisconnected(context, attempt)
            }
        }
    }

    /**
     * Cancels the connection — but only if [attempt] is still the one running, so a stale client callback cannot kill
     * a newer connection started.
     */
    fun cancel(attempt: ConnectionAttempt) {
        // Unlike stop, this does nothing unless the caller owns the current attempt.
        if (attempt != currentAttempt) return

        connectionJob?.cancel()
        session = null
    }

    /**
     * Stops the connection — cancelling the job and dropping the session.
     */
    fun stop() {
        connectionJob?.cancel()
        session = null
    }

    /** Registers an app's channel on the server, if connected. */
    fun register(context: Context, channelId: String, vapidKey: String?) {
        sendIfConnected(ClientMessage.Register(channelId, vapidKey))
    }

    /** Removes one app's subscription, leaving the rest of the connection untouched. */
    fun unregister(context: Context, channelId: String) {
        sendIfConnected(ClientMessage.Unregister(channelId))
    }

    /** Sends [message] on the live session, if there is one. */
    private fun sendIfConnected(message: ClientMessage) {
        val activeSession = session ?: return
        // Sent on a separate coroutine; when there is no session the message is simply dropped,
        // and a send failure is swallowed.
        scope.launch { runCatching { activeSession.send(Frame.Text(message.toJson())) } }
    }

    /** Parses one incoming text frame and routes it. Unparseable frames are only logged. */
    internal suspend fun handleMessage(
        context: Context,
        session: DefaultClientWebSocketSession,
        text: String
    ) {
        when (val message = ServerMessage.parse(text)) {
            is ServerMessage.Hello -> onHello(context, session, message)
            is ServerMessage.Register -> onRegister(context, message)
            is ServerMessage.Unregister -> onUnregister(context, message)
            is ServerMessage.Notification -> onNotification(context, session, message)
            ServerMessage.Ping -> {} // keepalive; nothing to answer
            ServerMessage.Unknown -> Log.d(TAG, "Unparseable message: $text")
        }
    }

    private suspend fun onHello(
        context: Context,
        session: DefaultClientWebSocketSession,
        message: ServerMessage.Hello
    ) {
        val db = PulseDatabase.getInstance(context)
        val knownUaid = getUaid(context)

        // Same identity: only the differences stored locally are sent, not every channel.
        if (message.uaid == knownUaid) {
            // Resuming the same server identity

            // Unregister the disabled channels
            for (channelId in db.listDisabledChannelIds()) runCatching {
                session.send(Frame.Text(ClientMessage.Unregister(channelId).toJson()))
            }

            // Register the channels still pending
            for ((channelId, vapidKey) in db.listPendingChannelIdVapid()) runCatching {
                session.send(Frame.Text(ClientMessage.Register(channelId, vapidKey).toJson()))
            }
        } else {
            // Fresh uaid or a genuinely new/changed one

            // Store the new uaid
            saveUaid(context, message.uaid)

            // Re-register every channel under the new uaid
            for ((channelId, vapidKey) in db.listChannelIdVapid()) runCatching {
                session.send(Frame.Text(ClientMessage.Register(channelId, vapidKey).toJson()))
            }

            // Drop the disabled apps
            db.deleteDisabledApps()
        }
    }

    /** Delivers the endpoint the server created for an app (or its failure) to that app. */
    private fun onRegister(context: Context, message: ServerMessage.Register) {
        val status = when {
            // Success needs both status 200 and an endpoint; anything else is reported as an
            // internal error.
            message.status == 200 && message.pushEndpoint != null ->
                ChannelCreationStatus.Ok(message.channelId, message.pushEndpoint)
            else -> ChannelCreationStatus.Error(message.channelId, FailedReason.INTERNAL_ERROR)
        }
        PulseDistributor.finishRegistration(context, status)
    }

    /** The server revoked a subscription — tell the app it is gone. */
    private fun onUnregister(context: Context, message: ServerMessage.Unregister) {
        PulseDistributor.deleteChannelFromServer(context, message.channelId)
    }

    /**
     * A push arrived on an app's channel. Hand the (base64url-decoded) bytes to the distributor target app, then ack
     * it.
     */
    private suspend fun onNotification(
        context: Context,
        session: DefaultClientWebSocketSession,
        message: ServerMessage.Notification
    ) {
        // A notification without data is still delivered, as an empty payload, and still acked.
        val payload = message.data?.let(::decodeBase64Url) ?: ByteArray(0)
        PulseDistributor.sendMessage(context, message.channelId, payload)

        // The ack goes out only after the distributor has been handed the message; a failed ack
        // send is ignored.
        runCatching {
            session.send(Frame.Text(ClientMessage.Ack(message.channelId, message.version).toJson()))
        }
    }

    /** Schedules a restart of the service after an unplanned disconnection. */
    internal fun onDisconnected(context: Context, attempt: ConnectionAttempt) {
        // Only the latest attempt may schedule a restart; an older attempt ending late is ignored.
        if (attempt != currentAttempt) return // a newer connection has replaced this one

        if (!PulseForegroundService.isServiceStarted()) return
        // No restart is scheduled without internet, or when addFail returns false for this
        // attempt.
        if (!PulseNetworkCallbackFactory.hasInternet() || !PulseSourceManager.addFail(context, attempt)) return

        PulseSourceManager.timeout?.let { PulseRestartWorker.run(context, it) }
    }

    // autopush data is base64url, usually without padding
    private fun decodeBase64Url(data: String): ByteArray {
        // Pads to the next multiple of 4, e.g. 22 chars become (22 + 3) / 4 * 4 = 24 with two '=';
        // a length already divisible by 4 is unchanged.
        val padded = data.padEnd((data.length + 3) / 4 * 4, '=')
        return Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP)
    }


    private const val KEY_UAID = "uaid"
    private const val PREFS = "pulse_autopush"
    private const val KEY_SERVER_URL = "server_url"

    /** The server connected to: the `server_url` setting, else [API_URL]. */
    private fun serverUrl(context: Context): String = prefs(context).getString(KEY_SERVER_URL, null) ?: API_URL

    internal fun getUaid(context: Context): String? = prefs(context).getString(KEY_UAID, null)

    private fun saveUaid(context: Context, uaid: String?) {
        prefs(context).edit { putString(KEY_UAID, uaid) }
    }

    /**
     * Uses the application context, so any Context passed in reaches the same preferences file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
