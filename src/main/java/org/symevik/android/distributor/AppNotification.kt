/*
 * Builds and posts one app notification, identified by notificationId, on the channel described by
 * ChannelData with content from NotificationData. create registers the channel, then builds the
 * notification with a tap action that opens the app's launch activity. The shown flag comes from
 * the caller, so several instances can share it, and it gates the public calls: showSingle posts
 * only when the flag was false, update reposts only while it is true, and delete cancels only when
 * it was true. showBig posts every time, whatever the flag says.
 */
package org.symevik.android.distributor

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A class to help show and update notifications
 */
open class AppNotification(
    private val context: Context,
    private val shown: AtomicBoolean,
    private val notificationId: Int,
    private val notificationData: NotificationData,
    private val channelData: ChannelData
) {

    /**
     * Settings for the notification channel; its id also ties each built notification to that
     * channel.
     */
    open class ChannelData(
        val id: String,
        val name: String,
        val importance: Int,
        val description: String
    )

    open class NotificationData(
        val smallIcon: Int,
        val title: String,
        val text: String,
        val ticker: String,
        val priority: Int,
        val ongoing: Boolean
    )

    /**
     * Registering a channel whose id already exists updates its name and description instead of
     * adding a second channel, so calling this repeatedly is fine.
     */
    fun createNotificationChannel() {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationChannel = NotificationChannel(
            channelData.id,
            channelData.name,
            channelData.importance
        )
        notificationChannel.description = channelData.description
        notificationManager.createNotificationChannel(notificationChannel)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun createNotification(intent: PendingIntent?, bigText: Boolean = false): Notification {
        val builder = Notification.Builder(context, channelData.id)
            .setContentTitle(notificationData.title)
            .setContentText(notificationData.text)
            .setSmallIcon(notificationData.smallIcon)
            .setTicker(notificationData.ticker)
            .setOngoing(notificationData.ongoing)
            .setPriority(notificationData.priority)

        if (intent != null)
            builder.setContentIntent(intent)

        if (bigText)
            builder.style = Notification.BigTextStyle()
                .bigText(notificationData.text)

        return builder.build()
    }

    /**
     * Returns null when the package has no launch intent. CLEAR_TOP with SINGLE_TOP brings an
     * existing instance of the activity to the front instead of stacking a new one.
     */
    private fun createIntentToActivity(): PendingIntent? {
        val appStartIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        appStartIntent?.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        return if (appStartIntent != null) {
            PendingIntent.getActivity(
                context,
                0,
                appStartIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
        } else null
    }

    private fun deleteNotification(notificationId: Int) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notificationId)
    }

    private fun show(notificationId: Int, notification: Notification) {
        val notificationManager = NotificationManagerCompat.from(context)

        // Without the POST_NOTIFICATIONS grant the post is skipped silently, and no error reaches
        // the caller.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        )
            notificationManager.notify(notificationId, notification)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    open fun create(bigText: Boolean = false): Notification {
        createNotificationChannel()
        return createNotification(createIntentToActivity(), bigText = bigText)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun showBig() {
        show(notificationId, create(bigText = true))
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun showSingle() {
        // getAndSet checks and sets the flag in one atomic step, so among concurrent callers
        // sharing the flag only one of them posts.
        if (!shown.getAndSet(true)) {
            show(notificationId, create(bigText = true))
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun update() {
        // Posting again under the same id replaces the visible notification in place, here in the
        // default style that is not expanded.
        if (shown.get()) {
            show(notificationId, create())
        }
    }

    fun delete() {
        // Clearing the flag here lets a later showSingle post again.
        if (shown.getAndSet(false)) {
            deleteNotification(notificationId)
        }
    }

}
