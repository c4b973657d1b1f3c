package nl.jalnevia.pulse.data

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

/**
 * Small flags that must be readable during Direct Boot (before the user unlocks
 * the device).
 *
 * These are stored in device-protected storage context so they remain readable
 * before the first unlock.
 */
object DirectBootFlags {
    private const val PREFS = "pulse_direct_boot"
    private const val KEY_HAS_REGISTRATIONS = "has_registrations"

    /**
     * Uses device-protected storage so the flag can be read before the first unlock.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.createDeviceProtectedStorageContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Defaults to false when the flag was never written.
     */
    fun hasRegistrations(context: Context): Boolean =
        prefs(context).getBoolean(KEY_HAS_REGISTRATIONS, false)

    fun setHasRegistrations(context: Context, value: Boolean) {
        prefs(context).edit { putBoolean(KEY_HAS_REGISTRATIONS, value) }
    }
}
