package nl.jalnevia.pulse

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import nl.jalnevia.pulse.data.PulseDatabase
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.symevik.android.distributor.ACTION_REGISTER
import org.symevik.android.distributor.ACTION_UNREGISTER
import org.symevik.android.distributor.EXTRA_APPLICATION
import org.symevik.android.distributor.EXTRA_TOKEN
import org.symevik.android.distributor.EXTRA_VAPID
import stubs.AutopushStandIn
import stubs.RobolectricHost

/**
 * This is a getter, so each access gives the current test's application rather than a stored one.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

fun useServer(url: String) {
    // commit writes synchronously, so the URL is stored before any code under test reads the
    // "server_url" setting.
    app.getSharedPreferences("pulse_autopush", 0).edit().putString("server_url", url).commit()
}

/** A test with its own autopush stand-in, which the app is pointed at. */
abstract class StandInTest {
    protected val server = AutopushStandIn()

    @Before fun pointAtStandIn() = useServer(server.url)

    @After fun stopStandIn() {
        resetApp()
        server.stop()
    }
}

/** A connector app's REGISTER, sent as it would send it. */
fun register(token: String?, pkg: String, vapid: String? = null) = app.sendBroadcast(
    Intent(ACTION_REGISTER).setPackage(app.packageName).putExtra(EXTRA_TOKEN, token)
        .putExtra(EXTRA_APPLICATION, pkg).putExtra(EXTRA_VAPID, vapid)
)

fun unregister(token: String) =
    app.sendBroadcast(Intent(ACTION_UNREGISTER).setPackage(app.packageName).putExtra(EXTRA_TOKEN, token))

/** The broadcasts sent with [action] to the app holding [token]. */
fun sent(action: String, token: String): List<Intent> =
    shadowOf(app).broadcastIntents.toList()
        .filter { it.action == action && it.getStringExtra(EXTRA_TOKEN) == token }

/** Runs the host until [value] gives non-null, for 10 s at most. */
fun <T : Any> await(what: String, value: () -> T?): T {
    // The deadline uses the wall clock. Each round pumps the host, tries value and sleeps 20 ms,
    // so there are roughly 500 rounds before the AssertionError.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        RobolectricHost.pump()
        value()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/**
 * takeIf turns false into null, so await keeps polling until the condition holds.
 */
fun awaitTrue(what: String, condition: () -> Boolean) = await(what) { condition().takeIf { it } }

/** Ends the services and forgets the database of the test before, as a new process would. */
fun resetApp() {
    RobolectricHost.shutdown()
    // The private static field named "instance" is reached by reflection. Closing the database and
    // setting the field to null makes the next PulseDatabase.getInstance build a new one. Services
    // are destroyed before this happens.
    val instance = PulseDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (instance.get(null) as PulseDatabase?)?.close()
    instance.set(null, null)
}

fun Activity.nodes(): List<SemanticsNode> {
    // This walks the whole view tree depth first and lists every view, because the Compose root
    // can sit at any depth under the decor view.
    fun roots(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
    // first() throws NoSuchElementException when the window has no Compose root.
    val root = roots(window.decorView).filterIsInstance<ViewRootForTest>().first()
    // Measuring and laying out first makes the semantics tree reflect the latest state.
    root.measureAndLayoutForTest()
    // With merging on, a child's text is merged into its clickable parent. That is why click can
    // find the label and OnClick on the same node.
    return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
}

/**
 * A node without a Text property gives an empty list.
 */
fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

fun Activity.texts(): List<String> = nodes().flatMap { it.texts() }

fun Activity.click(label: String) {
    // This throws when no node has both the label and OnClick. The action runs at once, with no
    // looper idle, so callers idle or await afterwards.
    nodes().first { label in it.texts() && SemanticsActions.OnClick in it.config }
        .config[SemanticsActions.OnClick].action!!.invoke()
}
