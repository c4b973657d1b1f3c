/*
 * Receives each connector app's register or unregister intent, keeps the row in the database, and
 * asks the backend through the abstract hooks to create, update or drop the channel. The backend's
 * answers come back through finishRegistration and deleteChannelFromServer, and its messages
 * through sendMessage; each ends in a broadcast limited to the app's package. An unregister only
 * disables the row, so the app is told at once while the row stays until it is deleted.
 */
package org.symevik.android.distributor

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.content.IntentCompat

import java.util.UUID

/**
 * Between the connector apps and the push backend: takes the apps' register and unregister
 * intents, keeps their registrations in [getDb], and hands each app its endpoint and messages.
 * Every broadcast to an app goes to its package and carries its token.
 */
abstract class SymeVikDistributor {
    /** The receiver of the apps' intents, disabled after a migration. */
    abstract val receiverComponent: Class<out Any?>

    abstract fun getDb(context: Context): Database

    abstract fun backendRegisterNewChannelId(
        context: Context,
        packageName: String,
        channelId: String,
        title: String?,
        vapid: String?,
        description: String?,
    )

    abstract fun backendUpdateChannelId(
        context: Context,
        packageName: String,
        channelId: String,
        title: String?,
        vapid: String?,
        description: String?,
    )

    abstract fun backendUnregisterChannelId(context: Context, channelId: String)

    /**
     * An [ACTION_REGISTER] or [ACTION_UNREGISTER] from a connector app; one without a token changes
     * nothing.
     */
    fun onReceive(context: Context, intent: Intent) {
        val token = intent.getStringExtra(EXTRA_TOKEN) ?: return
        when (intent.action) {
            ACTION_REGISTER -> register(context, token, intent)
            // An unknown token finds no row and nothing happens.
            ACTION_UNREGISTER -> getDb(context).getAppByToken(token)?.let { unregister(context, it, null) }
        }
    }

    private fun register(context: Context, token: String, intent: Intent) {
        val db = getDb(context)
        val vapid = intent.getStringExtra(EXTRA_VAPID)
        val app = db.getAppByToken(token)
        // There are three cases. A new token stores a row and asks the backend for a channel. A
        // known token with another vapid, where null counts as a value, updates the row. The same
        // vapid only resends the endpoint.
        if (app == null) {
            // The package comes from the creator of the PendingIntent when one is attached, else
            // from the application extra; with neither, nothing is stored.
            val packageName = IntentCompat.getParcelableExtra(intent, EXTRA_PI, PendingIntent::class.java)?.creatorPackage
                ?: intent.getStringExtra(EXTRA_APPLICATION) ?: return
            // The label lookup throws when the package is not installed; runCatching turns that
            // into a null title.
            val title = runCatching {
                context.packageManager.run { getApplicationLabel(getApplicationInfo(packageName, 0)).toString() }
            }.getOrNull()
            val description = intent.getStringExtra(EXTRA_MESSAGE_FOR_DISTRIB)
            val channelId = UUID.randomUUID().toString()
            // Stored before the backend call, so finishRegistration can find the row by its
            // channel id.
            db.registerApp(packageName, token, channelId, title, vapid, description)
            backendRegisterNewChannelId(context, packageName, channelId, title, vapid, description)
        } else if (app.vapid != vapid) {
            // updateVapid also clears the endpoint, so the channel is pending and no endpoint is
            // resent until the backend answers.
            db.updateVapid(app.channelId, vapid)
            backendUpdateChannelId(context, app.packageName, app.channelId, app.title, vapid, app.description)
        } else {
            // Nothing is sent while the endpoint is still null.
            sendEndpoint(context, app)
        }
    }

    fun finishRegistration(context: Context, status: ChannelCreationStatus) {
        val db = getDb(context)
        // A status for a channel that is no longer stored is dropped.
        val app = db.getApp(status.channelId) ?: return
        when (status) {
            is ChannelCreationStatus.Ok -> {
                db.saveEndpoint(app.channelId, status.endpoint)
                // The row was read before saveEndpoint, so its copy gets the new endpoint for the
                // broadcast.
                sendEndpoint(context, app.copy(endpoint = status.endpoint))
            }
            is ChannelCreationStatus.Error -> {
                // The reason travels as the enum name, for example NETWORK.
                send(context, app, ACTION_REGISTRATION_FAILED) { putExtra(EXTRA_FAILED_REASON, status.reason.name) }
                // Deleting refreshes the counter, so when the failed app was the only one, the
                // worker stops the service.
                db.deleteApp(app.channelId)
            }
        }
    }

    /** The server dropped the channel: the app is told, unless it already was. */
    fun deleteChannelFromServer(context: Context, channelId: String) {
        val db = getDb(context)
        val app = db.getApp(channelId) ?: return
        db.deleteApp(channelId)
        // A disabled app was already told in unregister, so this send reaches each app once.
        if (!app.disabled) send(context, app, ACTION_UNREGISTERED)
    }

    fun sendMessage(context: Context, channelId: String, message: ByteArray) {
        val app = getDb(context).getApp(channelId) ?: return
        send(context, app, ACTION_MESSAGE) { putExtra(EXTRA_BYTES_MESSAGE, message) }
    }

    fun sendEndpointToAll(context: Context) {
        // Disabled apps are skipped, since listApps returns enabled rows only.
        getDb(context).listApps().forEach { sendEndpoint(context, it) }
    }

    /**
     * A null distributor sends the notice without the new distributor extra.
     */
    fun sendTempFallbackToAll(context: Context, distributor: String?) {
        getDb(context).listApps().forEach { app ->
            send(context, app, ACTION_TEMP_UNAVAILABLE) { distributor?.let { putExtra(EXTRA_NEW_DISTRIBUTOR, it) } }
        }
    }

    /** Each app is unregistered and told to move to [newDistributor]. */
    fun migrateAll(context: Context, newDistributor: String) {
        // Each enabled app gets UNREGISTERED with the new distributor, and its row is disabled,
        // not deleted.
        getDb(context).listApps().forEach { unregister(context, it, newDistributor) }
    }

    fun disableComponents(context: Context) = setComponentsState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED)

    fun enableComponents(context: Context) = setComponentsState(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED)

    private fun setComponentsState(context: Context, state: Int) {
        // DONT_KILL_APP keeps the process running while the receiver's state changes.
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, receiverComponent), state, PackageManager.DONT_KILL_APP
        )
    }

    private fun unregister(context: Context, app: Database.App, newDistributor: String?) {
        // The app is told before the row is disabled and the backend is asked to drop the channel;
        // the row stays, still counted, until it is deleted.
        send(context, app, ACTION_UNREGISTERED) { newDistributor?.let { putExtra(EXTRA_NEW_DISTRIBUTOR, it) } }
        getDb(context).disableApp(app.channelId)
        backendUnregisterChannelId(context, app.channelId)
    }

    private fun sendEndpoint(context: Context, app: Database.App) {
        val endpoint = app.endpoint ?: return
        send(context, app, ACTION_NEW_ENDPOINT) { putExtra(EXTRA_ENDPOINT, endpoint) }
    }

    private fun send(context: Context, app: Database.App, action: String, extras: Intent.() -> Unit = {}) {
        // The extras lambda runs on the intent after the action, package and token are set.
        context.sendBroadcast(Intent(action).setPackage(app.packageName).putExtra(EXTRA_TOKEN, app.token).apply(extras))
    }
}
