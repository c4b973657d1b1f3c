/*
 * Posts the start or the stop on the main looper after the delay, and decides between them only
 * when the post runs, so registrations added or removed in between are counted.
 */
package nl.jalnevia.pulse.service

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import nl.jalnevia.pulse.PulseRegistrationCounter

import org.symevik.android.distributor.WorkerCompanion

/**
 * Starts the service again, or stops it once no app is registered.
 */
class PulseRestartWorker {
    companion object : WorkerCompanion {
        private val handler by lazy { Handler(Looper.getMainLooper()) }

        override fun run(context: Context, delay: Long) {
            // The application context is kept instead of the caller's, which may be a receiver or
            // service context that ends before the delayed post runs.
            val appContext = context.applicationContext
            handler.postDelayed({
                val intent = Intent(appContext, PulseForegroundService::class.java)
                if (PulseRegistrationCounter.oneOrMore(appContext)) {
                    ContextCompat.startForegroundService(appContext, intent)
                } else {
                    appContext.stopService(intent)
                }
            }, delay)
        }
    }
}
