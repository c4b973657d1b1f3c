/*
 * Hands every intent it receives to PulseDistributor.onReceive unchanged, with no filtering of its
 * own.
 */
package nl.jalnevia.pulse.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import nl.jalnevia.pulse.PulseDistributor

/**
 * Takes the connector apps' REGISTER and UNREGISTER.
 */
class PulseRegisterReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PulseDistributor.onReceive(context, intent)
    }
}
