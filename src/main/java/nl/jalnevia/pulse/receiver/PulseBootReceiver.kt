/*
 * Reacts to the two boot broadcasts in turn: the locked one may post the waiting notification, and
 * the unlocked one clears it and hands the start to PulseRestartWorker with no delay. Both read
 * DirectBootFlags, while the worker checks the registration count again before starting the
 * service.
 */
package nl.jalnevia.pulse.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.os.UserManagerCompat

import nl.jalnevia.pulse.data.DirectBootFlags
import nl.jalnevia.pulse.notification.WAITING_NOTIFICATION_ID
import nl.jalnevia.pulse.notification.createWaitingNotification
import nl.jalnevia.pulse.service.PulseRestartWorker

/**
 * After a restart of the phone: while it is locked, apps that are registered can't be served
 * (their data is still encrypted), so the user is asked to unlock; once unlocked, the service
 * starts.
 */
class PulseBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        when (intent.action) {
            Intent.ACTION_LOCKED_BOOT_COMPLETED ->
                if (DirectBootFlags.hasRegistrations(context) && !UserManagerCompat.isUserUnlocked(context)) {
                    notificationManager.notify(WAITING_NOTIFICATION_ID, createWaitingNotification(context))
                }
            Intent.ACTION_BOOT_COMPLETED -> {
                // Cancelled even when nothing is registered, so a notice posted while locked never
                // outlives the unlock.
                notificationManager.cancel(WAITING_NOTIFICATION_ID)
                if (DirectBootFlags.hasRegistrations(context)) PulseRestartWorker.run(context, 0)
            }
        }
    }
}
