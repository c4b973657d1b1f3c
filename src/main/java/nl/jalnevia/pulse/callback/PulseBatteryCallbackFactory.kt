/*
 * Gives the distributor's callback factory a new PulseBatteryCallback on every request and ignores
 * the context.
 */
package nl.jalnevia.pulse.callback

import android.content.Context

import org.symevik.android.distributor.callback.CallbackFactory

object PulseBatteryCallbackFactory : CallbackFactory<PulseBatteryCallback>() {
    override fun new(context: Context): PulseBatteryCallback = PulseBatteryCallback()
}
