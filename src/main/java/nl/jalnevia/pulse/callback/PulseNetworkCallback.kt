/*
 * Restarts the restart worker when connectivity returns, but only if the source manager reports a
 * failure and at least one registration exists. The overrides tie the distributor's generic
 * network callback to this app's source manager, counter and worker singletons.
 */
package nl.jalnevia.pulse.callback

import android.content.Context
import android.util.Log

import nl.jalnevia.pulse.PulseRegistrationCounter
import nl.jalnevia.pulse.service.PulseRestartWorker
import nl.jalnevia.pulse.service.PulseSourceManager

import org.symevik.android.distributor.RegistrationCounter
import org.symevik.android.distributor.SourceManager
import org.symevik.android.distributor.WorkerCompanion
import org.symevik.android.distributor.callback.NetworkCallback

class PulseNetworkCallback : NetworkCallback() {
    override val sourceManager: SourceManager<*> = PulseSourceManager
    override val registrationCounter: RegistrationCounter = PulseRegistrationCounter
    override val worker: WorkerCompanion = PulseRestartWorker.Companion

    override fun onBackOnline(context: Context) {
        Log.d(TAG, "NetworkCallback: Back online")
        // If nothing has failed or there is no registration, coming back online only writes a log
        // line.
        if (sourceManager.hasFailed && registrationCounter.oneOrMore(context)) {
            Log.d(TAG, "Restarting worker")
            worker.run(context, BACK_ONLINE_DELAY_MS)
        }
    }

    private companion object {
        const val BACK_ONLINE_DELAY_MS = 500L
        const val TAG = "PulseNetworkCallback"
    }
}
