/*
 * Stand-in for the part of the Android system that Robolectric leaves to its caller: it creates and
 * starts the services that the app starts, destroys those that it stops, and shows the screen.
 */
package stubs

import android.app.Activity
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object RobolectricHost {
    private val services = LinkedHashMap<String, ServiceController<out Service>>()

    /** Runs what is due on the main looper, and the service starts and stops that it asked for. */
    fun pump() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var acted = false
            generateSequence { app.nextStartedService }.forEach { intent ->
                // A bound service with no component is one that its caller hands in itself.
                val name = intent.component?.className ?: return@forEach
                @Suppress("UNCHECKED_CAST")
                val controller = services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                }
                // Every start gets start id 0 here. Android gives each start of a service a new,
                // rising positive id.
                controller.withIntent(intent).startCommand(0, 0)
                acted = true
            }
            generateSequence { app.nextStoppedService }.forEach { intent ->
                services.remove(intent.component?.className)?.destroy()
                acted = true
            }
        } while (acted)
    }

    fun <T : Service> service(type: Class<T>): T? = type.cast(services[type.name]?.get())

    /** Destroys the running services, as the end of the process would. */
    fun shutdown() {
        services.values.forEach { it.destroy() }
        services.clear()
    }

    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
