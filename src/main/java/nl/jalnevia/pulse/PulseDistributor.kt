/*
 * Plugs this app into the distributor base class. It names the registration receiver, hands over
 * the shared database, and passes channel registration and removal to the Autopush connection. An
 * update is handled exactly like a new registration. Only the channel id and VAPID key reach the
 * backend; package name, title and description go unused here.
 */
package nl.jalnevia.pulse

import android.content.Context
import nl.jalnevia.pulse.autopush.AutopushConnection
import nl.jalnevia.pulse.data.PulseDatabase
import nl.jalnevia.pulse.receiver.PulseRegisterReceiver
import org.symevik.android.distributor.Database
import org.symevik.android.distributor.SymeVikDistributor

object PulseDistributor : SymeVikDistributor() {
    override val receiverComponent: Class<out Any?>
        get() = PulseRegisterReceiver::class.java

    override fun getDb(context: Context): Database {
        return PulseDatabase.getInstance(context)
    }

    override fun backendRegisterNewChannelId(
        context: Context,
        packageName: String,
        channelId: String,
        title: String?,
        vapid: String?,
        description: String?,
    ) {
        AutopushConnection.register(context, channelId, vapid)
    }

    override fun backendUpdateChannelId(
        context: Context,
        packageName: String,
        channelId: String,
        title: String?,
        vapid: String?,
        description: String?,
    ) {
        // An update re-registers the channel with the same arguments, so a changed VAPID key goes
        // out the same way as a fresh one.
        backendRegisterNewChannelId(context, packageName, channelId, title, vapid, description)
    }

    override fun backendUnregisterChannelId(context: Context, channelId: String) {
        AutopushConnection.unregister(context, channelId)
    }
}
