/*
 * Gives the distributor's migration logic this app's distributor and a store for migration state,
 * kept in the pulse_migration SharedPreferences file. Each getStore call builds a new store
 * object, but every store reads and writes the same file. So the values persist between calls and
 * across restarts.
 */
package nl.jalnevia.pulse.data

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import nl.jalnevia.pulse.PulseDistributor

import org.symevik.android.distributor.MigrationManager
import org.symevik.android.distributor.SymeVikDistributor

object PulseMigrationManager : MigrationManager() {
    override val distrib: SymeVikDistributor = PulseDistributor

    override fun getStore(context: Context): MigrationStore =
        SharedPrefsMigrationStore(context)

    /**
     * Each getter reads the preferences directly, and keys that were never set read as false or
     * null. Setters go through edit, which applies the change without waiting for the disk write.
     */
    private class SharedPrefsMigrationStore(context: Context) : MigrationStore {
        private val prefs: SharedPreferences =
            context.applicationContext.getSharedPreferences("pulse_migration", Context.MODE_PRIVATE)

        override var migrated: Boolean
            get() = prefs.getBoolean("migrated", false)
            set(value) = prefs.edit { putBoolean("migrated", value) }

        override var tempMigrated: Boolean
            get() = prefs.getBoolean("temp_migrated", false)
            set(value) = prefs.edit { putBoolean("temp_migrated", value) }

        override var fallbackService: String?
            get() = prefs.getString("fallback_service", null)
            set(value) = prefs.edit { putString("fallback_service", value) }

        override var fallbackIntroShown: Boolean
            get() = prefs.getBoolean("fallback_intro_shown", false)
            set(value) = prefs.edit { putBoolean("fallback_intro_shown", value) }
    }
}
