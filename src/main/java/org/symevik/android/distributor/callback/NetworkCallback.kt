/*
 * Registered as the default network callback while the service runs. A loss marks the current
 * source for a restart, and the return of a network after a loss calls onBackOnline once.
 */
package org.symevik.android.distributor.callback

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

import org.symevik.android.distributor.RegistrationCounter
import org.symevik.android.distributor.SourceManager
import org.symevik.android.distributor.WorkerCompanion

/**
 * Follows the default network: [hasInternet], and [onBackOnline] when it comes back after a loss.
 */
abstract class NetworkCallback : ConnectivityManager.NetworkCallback(), CallbackFactory.Callback {
    abstract val sourceManager: SourceManager<*>
    abstract val registrationCounter: RegistrationCounter
    abstract val worker: WorkerCompanion

    abstract fun onBackOnline(context: Context)

    /**
     * Starts true, so the onAvailable that follows registration when a network is up does not
     * count as coming back.
     */
    @Volatile var hasInternet = true
        private set

    private lateinit var context: Context

    override fun onAvailable(network: Network) {
        if (hasInternet) return
        hasInternet = true
        onBackOnline(context)
    }

    override fun onLost(network: Network) {
        hasInternet = false
        // The current source's socket went with the network, whether or not it has noticed yet.
        sourceManager.setNetworkLost()
    }

    override fun register(context: Context) {
        // Set before registering, since callbacks may arrive at once and onAvailable reads it.
        this.context = context.applicationContext
        context.getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(this)
    }

    override fun unregister(context: Context) {
        context.getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(this)
    }
}
