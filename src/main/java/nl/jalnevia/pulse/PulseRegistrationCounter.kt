/*
 * Configures the registration counter base class with the restart worker, the shared database and
 * a failure threshold. After each count refresh it records in the direct-boot flags whether any
 * registration exists.
 */
package nl.jalnevia.pulse

import android.content.Context
import nl.jalnevia.pulse.data.DirectBootFlags
import nl.jalnevia.pulse.data.PulseDatabase
import nl.jalnevia.pulse.service.PulseRestartWorker
import nl.jalnevia.pulse.service.PulseSourceManager
import org.symevik.android.distributor.Database
import org.symevik.android.distributor.RegistrationCounter
import org.symevik.android.distributor.WorkerCompanion

object PulseRegistrationCounter : RegistrationCounter() {
    override val workerCompanion: WorkerCompanion = PulseRestartWorker

    override fun getDb(context: Context): Database = PulseDatabase.getInstance(context)

    /**
     * An nFails value of 2 or more counts as many failures; a single failure does not.
     */
    override fun hasManyFails(): Boolean = PulseSourceManager.nFails > 1

    override fun onCountRefreshed(context: Context) {
        DirectBootFlags.setHasRegistrations(context, oneOrMore(context))
    }
}
