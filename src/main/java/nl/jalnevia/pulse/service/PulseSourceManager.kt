/*
 * Binds the generic source manager to ConnectionAttempt, whose identity tells a stale attempt from
 * the current one, and supplies the Pulse counter and migration manager it reports to.
 */
package nl.jalnevia.pulse.service

import nl.jalnevia.pulse.PulseRegistrationCounter
import nl.jalnevia.pulse.data.PulseMigrationManager

import org.symevik.android.distributor.MigrationManager
import org.symevik.android.distributor.RegistrationCounter
import org.symevik.android.distributor.SourceManager

object PulseSourceManager : SourceManager<ConnectionAttempt>() {
    override val registrationCounter: RegistrationCounter = PulseRegistrationCounter
    override val migrationManager: MigrationManager = PulseMigrationManager
}
