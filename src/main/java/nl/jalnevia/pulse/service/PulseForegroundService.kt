/*
 * Runs as a foreground service. Creation marks it started, posts the foreground notification and
 * registers the network and battery callbacks; destruction undoes each of these and stops the
 * connection. Each start command, one per worker run, opens a connection only when none is
 * connecting or connected, and holds a partial wake lock until the connection reports back. The
 * started flag lives in the companion so that code outside the service can read it.
 */
package nl.jalnevia.pulse.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager

import nl.jalnevia.pulse.autopush.AutopushConnection
import nl.jalnevia.pulse.callback.PulseBatteryCallbackFactory
import nl.jalnevia.pulse.callback.PulseNetworkCallbackFactory
import nl.jalnevia.pulse.notification.FOREGROUND_NOTIFICATION_ID
import nl.jalnevia.pulse.notification.createForegroundNotification

/**
 * Keeps the connection to the push server while one or more apps are registered.
 */
class PulseForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        started = true
        startForeground(FOREGROUND_NOTIFICATION_ID, createForegroundNotification(this))
        PulseNetworkCallbackFactory.register(this)
        PulseBatteryCallbackFactory.register(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!AutopushConnection.isConnectingOrConnected) {
            // Held until the connection is settled, so the phone does not sleep while connecting.
            val wakeLock = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pulse:connect")
            wakeLock.acquire()
            AutopushConnection.start(this) { wakeLock.release() }
        }
        // Sticky, so the system recreates the service after killing it while it is still started.
        return START_STICKY
    }

    override fun onDestroy() {
        started = false
        PulseNetworkCallbackFactory.unregister(this)
        PulseBatteryCallbackFactory.unregister(this)
        AutopushConnection.stop()
        super.onDestroy()
    }

    companion object {
        @Volatile private var started = false

        fun isServiceStarted(): Boolean = started
    }
}
