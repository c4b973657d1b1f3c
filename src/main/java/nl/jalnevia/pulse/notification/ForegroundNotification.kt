/*
 * Builds two ongoing notifications. The first is a minimum-importance running notification that
 * opens MainActivity when tapped. The second is a silent, lock-screen-public notification for the
 * wait until the device is unlocked. Each builder first deletes the older versions of its channel
 * and then creates the current channel, so the channel exists before the notification is built on
 * it.
 */
package nl.jalnevia.pulse.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import nl.jalnevia.pulse.MainActivity
import nl.jalnevia.pulse.R

/**
 * Creating a channel whose ID already exists leaves its importance and sound unchanged, so the
 * channel settings below take effect only under a new ID.
 */
private const val CHANNEL_ID = "pulse_running_v2"
private const val OLD_CHANNEL_ID = "pulse_running"

// Waiting-for-unlock channel: default importance, silent, lock-screen visible
// and public so it's never hidden.
private const val WAITING_CHANNEL_ID = "pulse_waiting_for_unlock_v3"
private val OLD_WAITING_CHANNEL_IDS = listOf(
    "pulse_waiting_for_unlock",
    "pulse_waiting_for_unlock_v2",
)

/**
 * The two IDs differ, so both notifications can be posted at once without one replacing the other.
 */
const val FOREGROUND_NOTIFICATION_ID = 1
const val WAITING_NOTIFICATION_ID = 2

fun createForegroundNotification(context: Context): Notification {
    val notificationManager = context.getSystemService(NotificationManager::class.java)

    // runCatching ignores any failure to delete the old channel, so the notification is still
    // built.
    runCatching { notificationManager.deleteNotificationChannel(OLD_CHANNEL_ID) }

    val channel = NotificationChannel(
        CHANNEL_ID,
        context.getString(R.string.notification_channel_running),
        NotificationManager.IMPORTANCE_MIN
    ).apply { setShowBadge(false) }
    notificationManager.createNotificationChannel(channel)

    // The intent uses request code 0 and is immutable. Its only job is to open MainActivity.
    val pendingIntent = PendingIntent.getActivity(
        context, 0,
        Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE
    )

    return NotificationCompat.Builder(context, CHANNEL_ID)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(context.getString(R.string.notification_running_text))
        .setSmallIcon(R.drawable.ic_stat_pulse)
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .setOngoing(true)
        .setContentIntent(pendingIntent)
        .build()
}

/**
 * Shown over the lock screen while waiting for the user to unlock the device
 * (Direct Boot).
 */
fun createWaitingNotification(context: Context): Notification {
    val notificationManager = context.getSystemService(NotificationManager::class.java)

    for (oldId in OLD_WAITING_CHANNEL_IDS) {
        runCatching { notificationManager.deleteNotificationChannel(oldId) }
    }

    val channel = NotificationChannel(
        WAITING_CHANNEL_ID,
        context.getString(R.string.notification_channel_waiting),
        NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
        setSound(null, null)
        enableVibration(false)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        setShowBadge(false)
    }
    notificationManager.createNotificationChannel(channel)

    // Unlike the running notification, this one has no content text and no tap action.
    return NotificationCompat.Builder(context, WAITING_CHANNEL_ID)
        .setContentTitle(context.getString(R.string.notification_waiting_title))
        .setSmallIcon(R.drawable.ic_stat_pulse)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setOngoing(true)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .build()
}
