/*
 * Drives a full restart through the real receiver under Robolectric: the locked boot broadcast,
 * then the unlock and the boot broadcast. It checks the waiting notification and the service start
 * that the worker makes.
 */
package nl.jalnevia.pulse

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.UserManager
import nl.jalnevia.pulse.data.PulseDatabase
import nl.jalnevia.pulse.notification.WAITING_NOTIFICATION_ID
import nl.jalnevia.pulse.service.PulseForegroundService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    @After fun tearDown() = resetApp()

    /** A restart of the phone: the notification shown while locked, and the service started once unlocked. */
    private fun boot(): Pair<Notification?, Intent?> {
        // Runs pending main-looper posts, such as the worker run from a registration, and clears
        // the service starts they made, so only the boot's own start is returned.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).clearStartedServices()
        val users = shadowOf(app.getSystemService(UserManager::class.java))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        users.setUserUnlocked(false)
        app.sendBroadcast(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // Read before the unlock, because the boot completed broadcast cancels it.
        val waiting = notifications.getNotification(WAITING_NOTIFICATION_ID)
        users.setUserUnlocked(true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling runs the worker's zero-delay post, which is when the service start is recorded.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notifications.getNotification(WAITING_NOTIFICATION_ID))
        return waiting to shadowOf(app).nextStartedService
    }

    @Test fun withAnAppALockedBootWaitsForTheUnlockThatStartsTheService() {
        // Written straight to the database with no backend, which the test expects to be enough
        // for the boot flags.
        PulseDatabase.getInstance(app).registerApp("com.example.one", "t1", "c1", null, null, null)
        val (waiting, started) = boot()
        assertNotNull(waiting)
        assertEquals(PulseForegroundService::class.java.name, started!!.component!!.className)
    }

    @Test fun withoutAppsNeitherHappens() {
        val (waiting, started) = boot()
        assertNull(waiting)
        assertNull(started)
    }
}
