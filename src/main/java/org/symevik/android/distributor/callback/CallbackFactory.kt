/*
 * Keeps at most one callback per factory. register creates and registers one only while instance
 * is null, and unregister releases it and clears instance, so repeated calls change nothing.
 */
package org.symevik.android.distributor.callback

import android.content.Context

/**
 * Makes the one callback of its kind, registered with the system while the service runs.
 */
abstract class CallbackFactory<T : CallbackFactory.Callback> {
    interface Callback {
        fun register(context: Context)
        fun unregister(context: Context)
    }

    /** The registered callback, or null while none is. */
    @Volatile var instance: T? = null
        private set

    abstract fun new(context: Context): T

    @Synchronized
    fun register(context: Context) {
        if (instance != null) return
        // instance is set only after the system registration returns, so a register that throws
        // leaves it null.
        instance = new(context).also { it.register(context) }
    }

    @Synchronized
    fun unregister(context: Context) {
        instance?.unregister(context)
        instance = null
    }
}
