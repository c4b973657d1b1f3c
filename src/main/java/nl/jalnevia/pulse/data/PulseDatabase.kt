/*
 * Gives the distributor's Database this app's registration counter and keeps one shared instance.
 */
package nl.jalnevia.pulse.data

import android.content.Context

import nl.jalnevia.pulse.PulseRegistrationCounter

import org.symevik.android.distributor.Database
import org.symevik.android.distributor.RegistrationCounter

class PulseDatabase(context: Context) : Database(context) {
    override val counter: RegistrationCounter = PulseRegistrationCounter

    companion object {
        @Volatile
        private var instance: PulseDatabase? = null

        /**
         * The second check inside the lock stops two racing threads from each building an
         * instance. Storing the application context keeps no Activity alive.
         */
        fun getInstance(context: Context): PulseDatabase =
            instance ?: synchronized(this) {
                instance ?: PulseDatabase(context.applicationContext).also { instance = it }
            }
    }
}
