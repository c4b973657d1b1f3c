/*
 * Starts the app in its host, Robolectric: MainActivity launched as the launcher does, with the
 * server setting pointed at -Dpulse.server (a running autopush stand-in), and the screen written to
 * target/status-screen.png. Run by name (-Dtest=AppHost); it is not one of the tests.
 */
package stubs

import android.os.Looper
import java.io.File
import java.time.Duration
import nl.jalnevia.pulse.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun run() {
        RuntimeEnvironment.getApplication().getSharedPreferences("pulse_autopush", 0).edit()
            .putString("server_url", System.getProperty("pulse.server", "ws://127.0.0.1:8765/")).commit()
        // Robolectric starts the activity with an intent naming only the class, whereas a
        // launcher's intent also carries the MAIN action and LAUNCHER category.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        RobolectricHost.pump()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        RobolectricHost.screenshot(activity, File("target/status-screen.png"))
        RobolectricHost.shutdown()
        println("Wrote target/status-screen.png")
    }
}
