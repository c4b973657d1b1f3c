/*
 * Robolectric tests that drive MainActivity's Compose screen. Each test launches the activity,
 * reads its texts and clicks its labelled nodes through the semantics helpers in Support.kt, and
 * checks the intents the screen starts. Tests that leave the app check that the screen reads its
 * state again when the result or the back press comes back. resetApp runs after every test, so the
 * database instance and the running services never carry over into the next test.
 */
package nl.jalnevia.pulse

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import nl.jalnevia.pulse.data.PulseDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @After fun tearDown() = resetApp()

    /**
     * This runs only the main-looper tasks that are already due. launch calls it after setup so
     * that the first composition and its effects have run before any text is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    @Test fun statusShowsTheNameAndCountsTheApps() {
        val db = PulseDatabase.getInstance(app)
        // Index n is the number of apps registered before the nth launch. For n = 0 nothing is
        // registered, n = 1 adds com.example.1 and n = 2 adds com.example.2, which gives "2 apps",
        // because registrations pile up in the same database.
        val expected = listOf("No apps registered yet", "Running — connected for 1 app", "Running — connected for 2 apps")
        expected.forEachIndexed { n, text ->
            if (n > 0) db.registerApp("com.example.$n", "t$n", "c$n", null, null, null)
            val texts = launch().texts()
            // The title must be the first text in semantics order on every launch.
            assertEquals("Acme Relay", texts.first())
            assertTrue(texts.toString(), text in texts)
        }
    }

    @Test fun notificationsOffAsksThePermissionAndOpensTheSettingsReadAgainOnReturn() {
        val activity = launch()
        val shadow = shadowOf(activity)
        // Notifications are not granted at launch, so launching alone must ask for
        // POST_NOTIFICATIONS.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadow.lastRequestedPermission.requestedPermissions.toList())
        activity.click("Open app settings")
        val request = shadow.nextStartedActivityForResult
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, request.intent.action)
        assertEquals(app.packageName, request.intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // The permission is granted before the result is delivered, so the screen can only hide
        // the button by checking the permission again. RESULT_CANCELED shows that the result code
        // is ignored.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertFalse("Open app settings" in activity.texts())
    }

    @Test fun batteryOptimisationOpensTheRequestAndIsReadAgainOnReturn() {
        val activity = launch()
        activity.click("Disable battery optimization")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.action)
        assertEquals("package:${app.packageName}", request.intent.dataString)
        // The same pattern applies here: the state changes first, then the result arrives, and the
        // screen must read the new state.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle()
        assertTrue(activity.texts().any { it.startsWith("Battery optimization disabled") })
        assertFalse("Disable battery optimization" in activity.texts())
    }

    @Test fun reportOpensTheUrlAndLicensesListTheLibrariesUntilBack() {
        val activity = launch()
        activity.click("Report a problem")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://vendor.example/report?product=pulse&version=0.1.13", view.dataString)
        activity.click("Open-source licenses")
        // This is polled with awaitTrue, which pumps the host for up to 10 s, because a single
        // idle of the main looper may not be enough to list the libraries.
        awaitTrue("libraries listed") { activity.texts().any { it.startsWith("AboutLibraries") } }
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // After back, the status screen must be showing again.
        assertTrue("No apps registered yet" in activity.texts())
    }
}
