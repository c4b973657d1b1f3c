/*
 * Robolectric tests of three distributor library classes. The first checks that MigrationFactory
 * runs only the steps above the level stored in its preferences, in ascending order, and that
 * fakeStart can override the stored level. The second checks that AppNotification posts only with
 * POST_NOTIFICATIONS, at most once until delete, while tracking its state in a shared
 * AtomicBoolean. The third checks that InternalMessenger binds to a service by action and package,
 * sends each opcode as a Message and reads the reply back in the form each send method returns.
 */
package org.symevik.android.distributor

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import androidx.core.os.bundleOf
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import nl.jalnevia.pulse.R
import nl.jalnevia.pulse.app
import nl.jalnevia.pulse.awaitTrue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.symevik.android.distributor.ipc.InternalMessenger
import org.symevik.android.distributor.ipc.InternalOpcode

@RunWith(RobolectricTestRunner::class)
class LibraryCallsTest {
    @Test fun migrationsAboveTheStoredLevelRunInAscendingOrder() {
        val ran = mutableListOf<Int>()
        // Each step records its version in ran, so the test can check which steps ran and in what
        // order.
        class Step(private val version: Int) : MigrationFactory.Migration {
            override fun run(context: Context) { ran += version }
            override fun getVersion() = version
        }
        class Migrations(override val fakeStart: Int? = null) : MigrationFactory(app, "migrations") {
            override val migrations = listOf(Step(3), Step(1), Step(2))
        }
        val prefs = app.getSharedPreferences("migrations", 0)
        // The stored level is 1, under the key "migrations.level" in the "migrations" preferences.
        // Only steps 2 and 3 should run, in that order, even though they are listed as 3, 1, 2.
        prefs.edit().putInt("migrations.level", 1).commit()
        Migrations().run()
        // The second run finds level 3 stored and runs nothing, so ran stays [2, 3].
        Migrations().run()
        assertEquals(listOf(2, 3), ran)
        assertEquals(3, prefs.getInt("migrations.level", 0))
        // fakeStart = 1 makes the run start as if the level were 1, so steps 2 and 3 run again
        // even though 3 is stored.
        Migrations(fakeStart = 1).run()
        assertEquals(listOf(2, 3, 2, 3), ran)
    }

    @Test fun notificationShowsOnceUntilDeletedAndOnlyWithThePermission() {
        val manager = app.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(manager)
        // The shown flag is shared with AppNotification, which uses it to remember whether the
        // notification is up.
        val shown = AtomicBoolean()
        val notification = AppNotification(
            app, shown, 7,
            AppNotification.NotificationData(R.drawable.ic_stat_pulse, "Title", "Text", "Ticker", Notification.PRIORITY_DEFAULT, false),
            AppNotification.ChannelData("channel", "Channel", NotificationManager.IMPORTANCE_DEFAULT, "About"),
        )
        notification.showBig()
        // POST_NOTIFICATIONS has not been granted yet, so nothing may be posted.
        assertEquals(0, posted.size())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        notification.showSingle()
        assertEquals("Title", posted.getNotification(7).extras.getString(Notification.EXTRA_TITLE))
        assertEquals("About", manager.getNotificationChannel("channel").description)
        manager.cancelAll()
        // After cancelAll, showSingle still posts nothing because the flag says the notification
        // is already shown, whereas update posts it again.
        notification.showSingle()
        assertEquals(0, posted.size())
        notification.update()
        assertEquals(1, posted.size())
        // After delete, update posts nothing, while showSingle posts again.
        notification.delete()
        assertEquals(0, posted.size())
        notification.update()
        assertEquals(0, posted.size())
        notification.showSingle()
        assertEquals(1, posted.size())
    }

    @Test fun eachSendFormReachesTheServiceBoundByActionAndReturnsItsReply() {
        val told = mutableListOf<Pair<Int, Int>>()
        // The handler stands in for the bound service. It runs on the main looper and records each
        // message's what and arg1.
        val service = Messenger(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                told += msg.what to msg.arg1
                val reply = Message.obtain()
                // The opcode travels as its ordinal in what.
                when (InternalOpcode.entries[msg.what]) {
                    InternalOpcode.GET_LIST -> reply.data = bundleOf("points" to arrayListOf(Point(1, 2)))
                    InternalOpcode.GET_PARCELABLE -> reply.data = bundleOf("point" to Point(3, 4))
                    InternalOpcode.GET_STRING -> reply.data = bundleOf("name" to msg.data.getString("of"))
                    InternalOpcode.GET_BOOLEAN -> reply.arg1 = 1
                    // NOTIFY gets no reply, because it is a one-way send.
                    InternalOpcode.NOTIFY -> return
                }
                msg.replyTo.send(reply)
            }
        })
        // The action and package must equal those InternalMessenger binds with. Robolectric then
        // hands back service.binder for that bind.
        val intent = Intent().setPackage(app.packageName).setAction("org.symevik.distributor.internal.service")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, "Internal"), service.binder)
        val messenger = InternalMessenger(app)
        // Each send runs on Dispatchers.IO while this thread pumps the main looper through
        // awaitTrue. The handler only runs when this thread pumps, so awaiting the send here
        // directly would never get a reply. runBlocking only fetches the result once the send has
        // completed.
        fun <T> call(send: suspend () -> T): T {
            val reply = CoroutineScope(Dispatchers.IO).async { send() }
            awaitTrue("reply") { reply.isCompleted }
            return runBlocking { reply.await() }
        }
        assertEquals(listOf(Point(1, 2)), call { messenger.sendIMessageL(InternalOpcode.GET_LIST, "points", Point::class.java) })
        assertEquals(Point(3, 4), call { messenger.sendIMessageP(InternalOpcode.GET_PARCELABLE, "point", Point::class.java) })
        // The handler echoes the "of" extra back as "name", so "relay" comes back.
        assertEquals("relay", call { messenger.sendIMessage(InternalOpcode.GET_STRING, "name", "of" to "relay") })
        // Without an "of" extra, getString gives null, and so does the send.
        assertNull(call { messenger.sendIMessage(InternalOpcode.GET_STRING, "missing") })
        // The handler replies with arg1 = 1, which the boolean form reads as true.
        assertTrue(call { messenger.sendIMessage(InternalOpcode.GET_BOOLEAN) })
        call { messenger.sendIMessage(InternalOpcode.NOTIFY, 5) }
        // The handler must have received what = NOTIFY's ordinal and arg1 = 5, which shows that
        // the Int argument travels in arg1.
        awaitTrue("notified") { InternalOpcode.NOTIFY.ordinal to 5 in told }
    }
}
