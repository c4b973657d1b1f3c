/*
 * Each connection attempt is passed to newSource and later reports setConnected or addFail with
 * itself; reports from any attempt but the current one are ignored. Failures add up across
 * attempts until one connects. The timeout is 1 000 ms shifted left by the count: one failure
 * gives 2 000 ms, two give 4 000, and from ten on the 600 000 cap holds.
 */
package org.symevik.android.distributor

import android.content.Context

/**
 * Follows the current source of messages, one connection attempt after another: its failures, the
 * delay before the next restart, and the fallback that many failures start.
 */
abstract class SourceManager<T> {
    abstract val registrationCounter: RegistrationCounter
    abstract val migrationManager: MigrationManager

    @Volatile var current: T? = null
        private set

    /** Failures since the last connection. */
    @Volatile var nFails = 0
        private set

    @Volatile private var networkLost = false

    /** Whether a restart is due: a failure since the last connection, or the network was lost. */
    val hasFailed: Boolean get() = nFails > 0 || networkLost

    /** The delay in ms before the next restart, doubling with each failure; null while none failed. */
    val timeout: Long?
        get() = if (nFails == 0) null else (MIN_TIMEOUT shl nFails.coerceAtMost(10)).coerceAtMost(MAX_TIMEOUT)

    fun newSource(source: T) {
        current = source
        // nFails is not reset here, so a new attempt keeps the count and the backoff of the failed
        // ones.
        networkLost = false
    }

    fun setConnected(context: Context, source: T) {
        // Compared with equals, which ConnectionAttempt does not override, so this is identity.
        if (source != current) return
        nFails = 0
        migrationManager.serviceAvailable(context)
    }

    /**
     * Counts a failure of [source], false if it is not the current source. Once the failures are
     * many, the apps are told the service is unavailable.
     */
    @Synchronized
    fun addFail(context: Context, source: T): Boolean {
        if (source != current) return false
        // Read before the increment, so the notice goes out once, on the failure that crosses into
        // many.
        val hadManyFails = registrationCounter.hasManyFails()
        nFails++
        if (!hadManyFails && registrationCounter.hasManyFails()) migrationManager.serviceUnavailable(context)
        return true
    }

    fun setNetworkLost() {
        networkLost = true
    }

    private companion object {
        const val MIN_TIMEOUT = 1_000L
        const val MAX_TIMEOUT = 600_000L
    }
}
