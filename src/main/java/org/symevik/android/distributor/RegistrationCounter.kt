/*
 * Each registration change calls refresh, which lets the subclass react and then runs the worker
 * at once, unless apps remain while failures are many.
 */
package org.symevik.android.distributor

import android.content.Context

/**
 * Follows how many apps are registered, and keeps the worker, so the service, running while one or
 * more are.
 */
abstract class RegistrationCounter {
    abstract val workerCompanion: WorkerCompanion

    abstract fun getDb(context: Context): Database

    /**
     * While true, a start is left to the restart that the failures scheduled.
     */
    abstract fun hasManyFails(): Boolean

    open fun onCountRefreshed(context: Context) {}

    /**
     * Called after each change of the registrations: the worker starts the service with the first
     * app and stops it after the last.
     */
    fun refresh(context: Context) {
        onCountRefreshed(context)
        // With apps and many fails nothing runs; with no apps the worker always runs, so the last
        // unregister stops the service even during failures.
        if (!oneOrMore(context) || !hasManyFails()) workerCompanion.run(context, 0)
    }

    fun oneOrMore(context: Context): Boolean = getDb(context).countApps() > 0
}
