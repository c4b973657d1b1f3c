/*
 * Switches the distributor's registered apps between the normal service, a fallback distributor
 * and a full migration, keeping the state in a MigrationStore that the subclass supplies for each
 * context. tempMigrated marks a temporary fallback: serviceUnavailable sets it and sends the
 * fallback to all apps, and serviceAvailable clears it and sends the endpoints again. migrate
 * hands all apps to a new distributor and disables components; reactivate clears the flag and
 * enables them.
 */
package org.symevik.android.distributor

import android.content.Context
import android.util.Log

abstract class MigrationManager {
    interface MigrationStore {
        var fallbackService: String?
        var fallbackIntroShown: Boolean
        var migrated: Boolean
        var tempMigrated: Boolean
    }
    abstract fun getStore(context: Context): MigrationStore
    abstract val distrib: SymeVikDistributor
    fun setFallbackIntroShown(context: Context) {
        getStore(context).fallbackIntroShown = true
    }

    /**
     * A null distributor clears the fallback and sends all endpoints again. A non-null one is sent
     * at once only when shouldSendFallback is true; otherwise it is just stored for later
     * serviceUnavailable calls.
     */
    fun selectFallbackService(context: Context, distributor: String?, shouldSendFallback: Boolean) {
        val store = getStore(context)
        store.fallbackService = distributor
        if (distributor != null) {
            if (shouldSendFallback) {
                Log.d(TAG, "Service is unavailable while selecting fallback: fallback")
                store.tempMigrated = true
                distrib.sendTempFallbackToAll(context, distributor)
            }
        } else {
            store.tempMigrated = false
            distrib.sendEndpointToAll(context)
        }
    }

    fun serviceUnavailable(context: Context) {
        Log.d(TAG, "Service is unavailable: fallback")
        val store = getStore(context)
        store.tempMigrated = true
        // fallbackService is null here when no fallback was ever selected.
        distrib.sendTempFallbackToAll(context, store.fallbackService)
    }

    fun serviceAvailable(context: Context) {
        val store = getStore(context)
        // When no temporary fallback is active nothing is sent, so repeated calls do nothing.
        if(store.tempMigrated) {
            Log.d(TAG, "Service is available again: end fallback")
            store.tempMigrated = false
            distrib.sendEndpointToAll(context)
        }
    }

    fun migrate(context: Context, newDistributor: String) {
        distrib.migrateAll(context, newDistributor)
        distrib.disableComponents(context)
        getStore(context).migrated = true
    }

    fun reactivate(context: Context) {
        getStore(context).migrated = false
        distrib.enableComponents(context)
    }
}
