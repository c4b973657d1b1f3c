/*
 * Creates PulseNetworkCallback instances and reports connectivity from the current one, returning
 * true while no instance exists.
 */
package nl.jalnevia.pulse.callback

import android.content.Context

import org.symevik.android.distributor.callback.CallbackFactory

object PulseNetworkCallbackFactory : CallbackFactory<PulseNetworkCallback>() {
    override fun new(context: Context): PulseNetworkCallback = PulseNetworkCallback()

    fun hasInternet(): Boolean =
        instance?.hasInternet ?: true
}
