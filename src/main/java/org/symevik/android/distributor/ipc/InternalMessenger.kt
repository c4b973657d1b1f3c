/*
 * Sends opcode messages to a service in this app's package over Android Messenger IPC and, for
 * most calls, waits for one reply. The secondary constructor turns a bindService connection into a
 * shared flow of Messenger objects. Every send method takes the current Messenger from that flow
 * with first(), which starts the binding on demand. Each request/reply method makes a main-looper
 * Handler, wraps it in a Messenger set as replyTo, and suspends in a callbackFlow until the
 * handler pushes the decoded reply; first() then ends the flow and awaitClose clears the handler.
 * The overloads without a reply send the message and return.
 */
package org.symevik.android.distributor.ipc

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.os.RemoteException
import android.util.Log
import androidx.core.os.bundleOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.shareIn

/**
 * Internal IPC with the service using Android Messenger.
 *
 */
class InternalMessenger(private val flow: Flow<Messenger>) {

    /**
     * Binds only while collected. WhileSubscribed(1000, 0) keeps the binding up to 1 s after the
     * last collector leaves, then unbinds and drops the replayed Messenger, so the next call binds
     * again. replay = 1 lets callers that arrive after connection get the current Messenger.
     * When the binding ends while shared, it binds again, and a Messenger whose process died is
     * skipped, so callers wait for the new one.
     */
    constructor(context: Context, action: String = ACTION_SERVICE) : this(
        callbackFlow<Messenger> {
            // Each callback except onServiceConnected cancels the producer. The shared replay may
            // still hold the old Messenger, which the isBinderAlive filter below hides.
            val connection = object : ServiceConnection {
                // Each connection, including one after a rebind, emits a new Messenger that
                // replaces the replayed one.
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    Log.d(TAG, "Connected (binder = $binder)")
                    // FIXME: Check nullness or binder
                    trySend(Messenger(binder))
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    Log.d(TAG, "Disconnected")
                    // Cancelling the flow runs awaitClose, which unbinds. The retry below binds
                    // from scratch.
                    cancel("Service disconnected")
                }

                override fun onBindingDied(name: ComponentName?) {
                    Log.d(TAG, "Binding died")
                    cancel("Binding died")
                }

                // This means the service's onBind returned null, so there is no Messenger to emit
                // and this attempt ends.
                override fun onNullBinding(name: ComponentName?) {
                    Log.d(TAG, "Received null binding")
                    cancel("Received null binding")
                }
            }

            // The intent is limited to this app's own package, so only a service of this app that
            // declares the action can match.
            val intent = Intent().apply {
                setPackage(context.packageName)
                this.action = action
            }

            Log.d(TAG, "Binding to service (action=$action)")
            // BIND_AUTO_CREATE starts the service if it isn't running and keeps it alive while
            // this connection is bound.
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)

            // Keeps the producer open until sharing stops or a callback cancels it, pairing each
            // bindService with an unbindService.
            awaitClose {
                Log.d(TAG, "Unbinding service connection")
                context.unbindService(connection)
            }
        }.retry { e -> e is CancellationException }.catch { e ->
            Log.e(TAG, "Couldn't bind to internal service", e)
        }.shareIn(CoroutineScope(Dispatchers.IO), SharingStarted.WhileSubscribed(1000, 0), replay = 1)
            .filter { it.binder.isBinderAlive }
    )

    /**
     * Sends an opcode and waits for a reply whose Bundle holds a parcelable list under retKey. It
     * returns null if decoding throws or the send fails. Replies after the first are ignored
     * because first() has already closed the flow.
     */
    suspend fun <T : Parcelable> sendIMessageL(
        what: InternalOpcode,
        @Suppress("SameParameterValue") retKey: String?,
        clazz: Class<T>,
        data: Pair<String, Any>? = null
    ): List<T>? = callbackFlow<List<T>?> {
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                try {
                    Log.d(TAG, "Handling reply message with parcelable list (retKey=$retKey, clazz=${clazz.simpleName})")
                    // The class loader is set before reading so that the Bundle can unparcel
                    // instances of T.
                    msg.data.classLoader = clazz.classLoader
                    // If retKey is absent the list is null, and first() still takes that null as
                    // the result.
                    trySend(msg.data.getParcelableArrayList(retKey))
                } catch (e: Exception) {
                    // Closing with the exception routes it to catch below, which turns it into a
                    // null result.
                    close(e)
                }
            }
        }

        val message = Message.obtain().apply {
            // The opcode goes out as its enum ordinal, so the service must decode it with the same
            // enum order; reordering InternalOpcode changes the values sent.
            this.what = what.ordinal
            // bundleOf(data) makes a one-entry Bundle; with no data, no Bundle is attached.
            if (data != null) this.data = bundleOf(data)
            this.replyTo = Messenger(handler)
        }

        // Suspends until a live Messenger is available, binding the service if nothing is
        // collecting the shared flow. A RemoteException from send reaches catch and becomes null.
        flow.first().send(message)

        // Runs once first() has the reply; removing pending messages keeps the handler from acting
        // after the channel is closed.
        awaitClose { handler.removeCallbacksAndMessages(null) }
    }.catch { e ->
        Log.e(TAG, "Couldn't handle reply", e)
        emit(null)
    }.first()

    /**
     * Same round trip as sendIMessageL, but the reply Bundle holds a single parcelable under
     * retKey.
     */
    suspend fun <T : Parcelable> sendIMessageP(
        what: InternalOpcode,
        @Suppress("SameParameterValue") retKey: String?,
        clazz: Class<T>,
        data: Pair<String, Any>? = null
    ): T? = callbackFlow<T?> {
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                try {
                    Log.d(TAG, "Handling reply message with parcelable (retKey=$retKey, clazz=${clazz.simpleName})")
                    msg.data.classLoader = clazz.classLoader
                    trySend(msg.data.getParcelable(retKey))
                } catch (e: Exception) {
                    close(e)
                }
            }
        }

        val message = Message.obtain().apply {
            this.what = what.ordinal
            if (data != null) this.data = bundleOf(data)
            this.replyTo = Messenger(handler)
        }

        flow.first().send(message)

        awaitClose { handler.removeCallbacksAndMessages(null) }
    }.catch { e ->
        Log.e(TAG, "Couldn't handle reply", e)
        emit(null)
    }.first()

    /**
     * Same round trip, returning the String stored under retKey, or null if it is missing or any
     * step throws.
     */
    suspend fun sendIMessage(
        what: InternalOpcode,
        @Suppress("SameParameterValue") retKey: String?,
        data: Pair<String, Any>? = null
    ): String? = callbackFlow<String?> {
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                Log.d(TAG, "Handling reply message with keys ${msg.data.keySet()} (retKey=$retKey)")
                try {
                    trySend(msg.data.getString(retKey))
                } catch (e: Exception) {
                    close(e)
                }
            }
        }

        val message = Message.obtain().apply {
            this.what = what.ordinal
            if (data != null) this.data = bundleOf(data)
            this.replyTo = Messenger(handler)
        }

        flow.first().send(message)

        awaitClose { handler.removeCallbacksAndMessages(null) }
    }.catch { e ->
        Log.e(TAG, "Couldn't handle reply", e)
        emit(null)
    }.first()

    /**
     * Returns true only when the reply's arg1 is exactly 1; any other value, including 0, gives
     * false. No Bundle is read.
     */
    suspend fun sendIMessage(what: InternalOpcode): Boolean = callbackFlow<Boolean> {
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                Log.d(TAG, "Handling reply message with arg1=${msg.arg1}")
                trySend(msg.arg1 == 1)
            }
        }

        val message = Message.obtain().apply {
            this.what = what.ordinal
            this.replyTo = Messenger(handler)
        }

        flow.first().send(message)

        awaitClose { handler.removeCallbacksAndMessages(null) }
    }.catch { e ->
        Log.e(TAG, "Couldn't handle reply", e)
    }.first()

    /**
     * Convenience wrapper around sendIMessage(opcode, arg1, bundleOf())
     */
    @Throws(RemoteException::class)
    suspend fun sendIMessage(what: InternalOpcode, arg1: Int) = sendIMessage(what, arg1, bundleOf())

    /**
     * Convenience wrapper around sendIMessage(opcode, null, bundleOf(data))
     */
    @Throws(RemoteException::class)
    suspend fun sendIMessage(what: InternalOpcode, data: Pair<String, Any>) =
        sendIMessage(what, null, bundleOf(data))

    /**
     * No replyTo is set, so the service cannot answer. This returns once send to the service's
     * Messenger returns.
     */
    @Throws(RemoteException::class)
    suspend fun sendIMessage(what: InternalOpcode, arg1: Int?, data: Bundle) {
        val messenger = flow.first()
        val message = Message.obtain().apply {
            this.what = what.ordinal
            // A null arg1 is sent as 0, so the service cannot tell null from 0.
            this.arg1 = arg1 ?: 0
            this.data = data
        }

        messenger.send(message)
    }

    companion object {
        private const val TAG = "InternalMessenger"
        /**
         * This must match the action in the service's intent filter, since binding matches on both
         * package and action.
         */
        private const val ACTION_SERVICE = "org.symevik.distributor.internal.service"
    }
}
