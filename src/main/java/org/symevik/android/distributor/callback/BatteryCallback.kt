/*
 * Registered and unregistered at runtime by its factory while the service runs, it routes the two
 * battery broadcasts to the subclass's onBatteryLow and onBatteryOk and ignores any other action.
 */
package org.symevik.android.distributor.callback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

/**
 * Hears the system's battery low and okay broadcasts.
 */
abstract class BatteryCallback : BroadcastReceiver(), CallbackFactory.Callback {
    abstract fun onBatteryLow(context: Context)
    abstract fun onBatteryOk(context: Context)

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BATTERY_LOW -> onBatteryLow(context)
            Intent.ACTION_BATTERY_OKAY -> onBatteryOk(context)
        }
    }

    override fun register(context: Context) {
        val filter = IntentFilter(Intent.ACTION_BATTERY_LOW).apply { addAction(Intent.ACTION_BATTERY_OKAY) }
        // Not exported, so only the system and this app's own broadcasts reach it; that is how the
        // battery low sent in the tests arrives.
        ContextCompat.registerReceiver(context, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun unregister(context: Context) {
        context.unregisterReceiver(this)
    }
}
