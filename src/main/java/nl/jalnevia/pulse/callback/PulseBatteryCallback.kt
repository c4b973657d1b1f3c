/*
 * Logs the distributor's low-battery and battery-OK events under the PulseBattery tag and does
 * nothing else.
 */
package nl.jalnevia.pulse.callback

import android.content.Context
import android.util.Log

import org.symevik.android.distributor.callback.BatteryCallback

class PulseBatteryCallback : BatteryCallback() {
    override fun onBatteryLow(context: Context) {
        Log.d("PulseBattery", "Battery low")
    }

    override fun onBatteryOk(context: Context) {
        Log.d("PulseBattery", "Battery OK")
    }
}
