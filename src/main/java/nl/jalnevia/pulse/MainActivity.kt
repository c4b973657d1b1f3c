/*
 * Hosts the app's screens: the activity installs the shared root composable, and the status screen
 * shows how many apps are registered and whether notifications and the battery-optimization
 * exemption are in place. Each platform state is read once when first composed, then re-read only
 * when its launcher returns, so changes made elsewhere show up only after the screen is composed
 * again. The licenses screen lists library metadata loaded from a raw resource. Two private
 * helpers do the platform checks for both the first reads and the result callbacks.
 */
package nl.jalnevia.pulse

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.mikepenz.aboutlibraries.ui.compose.android.produceLibraries
import com.mikepenz.aboutlibraries.ui.compose.m3.LibrariesContainer
import nl.jalnevia.pulse.data.PulseDatabase

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content comes from the shared root lambda, which owns the switch between the status
        // and licenses screens.
        setContent(content = ComposableSingletonsMainActivity.appContent)
    }
}

@Composable
fun StatusScreen(onOpenLicenses: () -> Unit) {
    val c = LocalContext.current
    // Starts at 0 until the effect below reads the database, so the first frame shows the no-apps
    // text.
    var registered by remember { mutableIntStateOf(0) }
    var batteryOptIgnored by remember { mutableStateOf(isIgnoringBatteryOptimizations(c)) }
    // The result code is ignored; the outcome of the system dialog is found by querying
    // PowerManager again.
    val batteryOptLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        batteryOptIgnored = isIgnoringBatteryOptimizations(c)
    }
    var notifAllowed by remember { mutableStateOf(areNotificationsAllowed(c)) }
    // The granted flag passed to this callback is ignored; the state is derived again by the same
    // check used at start.
    val notifPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        notifAllowed = areNotificationsAllowed(c)
    }
    // Returning from the notification settings page re-checks the permission, since it may have
    // been changed there.
    val notifSettingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        notifAllowed = areNotificationsAllowed(c)
    }
    // Load the registered app count and ask for the notification permission on first show.
    LaunchedEffect(Unit) {
        // The Unit key keeps this effect from restarting on recomposition, so the count is read
        // once per entry into composition.
        registered = PulseDatabase.getInstance(c).countApps()
        // The permission request is only made on API 33 and later, where POST_NOTIFICATIONS is a
        // runtime permission.
        if (!notifAllowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        // A count of 1 gives "1 app" and 3 gives "3 apps"; 0 falls to the no-apps line.
        Text(
            if (registered > 0) "Running — connected for $registered app${if (registered == 1) "" else "s"}"
            else "No apps registered yet",
        )
        Spacer(Modifier.height(16.dp))
        if (!notifAllowed) {
            Text("Notifications are off for Acme Relay — after a restart it can't tell you to unlock your phone to receive messages.")
            Spacer(Modifier.height(8.dp))
            // Opens this package's notification settings page; on return the settings launcher's
            // callback updates notifAllowed.
            Button(onClick = {
                notifSettingsLauncher.launch(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, c.packageName)
                )
            }) { Text("Open app settings") }
            Spacer(Modifier.height(16.dp))
        }
        if (!batteryOptIgnored) {
            Text("Battery optimization is not disabled for Acme Relay — this can delay messages while your screen is off.")
            Spacer(Modifier.height(8.dp))
            // The package: URI names this app as the one to exempt; when the dialog closes, the
            // launcher callback re-queries the exemption.
            Button(onClick = {
                batteryOptLauncher.launch(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(Uri.parse("package:${c.packageName}"))
                )
            }) { Text("Disable battery optimization") }
        } else {
            Text("Battery optimization disabled — ready for reliable background delivery.")
        }

        Spacer(Modifier.height(24.dp))
        // The version name is URL-encoded so it can sit safely as a query value; the link opens in
        // whatever app handles VIEW.
        TextButton(onClick = {
            val url = "https://vendor.example/report?product=pulse&version=${Uri.encode(BuildConfig.VERSION_NAME)}"
            c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }) {
            Text("Report a problem")
        }
        TextButton(onClick = onOpenLicenses) { Text("Open-source licenses") }
    }
}

@Composable
fun LicensesScreen() {
    // Library metadata is read from the raw aboutlibraries resource and exposed as state, so the
    // list recomposes once loading is done.
    val libs by produceLibraries(R.raw.aboutlibraries)
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Open-source licenses", style = MaterialTheme.typography.titleMedium)
        Text(
            "Acme Relay is built on the work of many open-source projects. Tap one to read its license.",
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        LibrariesContainer(libraries = libs, modifier = Modifier.fillMaxSize())
    }
}

/**
 * Asks PowerManager whether this package is exempt from battery optimization; called at start and
 * after the exemption dialog returns.
 */
private fun isIgnoringBatteryOptimizations(context: Context): Boolean {
    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return pm.isIgnoringBatteryOptimizations(context.packageName)
}

/**
 * Below API 33 no runtime permission exists, so this returns true without checking; from 33 on it
 * reflects only the POST_NOTIFICATIONS grant, not the per-app notification toggle.
 */
private fun areNotificationsAllowed(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
