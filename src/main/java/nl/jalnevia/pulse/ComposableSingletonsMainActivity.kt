/*
 * Holds the activity's root composable and four fixed-text label lambdas as mutable static fields.
 * The root lambda keeps one remembered flag that picks between the status screen and the licenses
 * screen. The status screen sets the flag through its callback, and a back press clears it.
 */
package nl.jalnevia.pulse

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

internal object ComposableSingletonsMainActivity {

    // Root content: shows the status screen, or the licenses screen with back navigation.
    @JvmField
    var appContent: @Composable () -> Unit = @Composable {
        MaterialTheme {
            Surface(modifier = Modifier.fillMaxSize()) {
                // The flag lives only in composition memory, so it starts again at false whenever
                // this content is composed anew.
                var showLicenses by remember { mutableStateOf(false) }
                if (showLicenses) {
                    // Registered only while licenses are shown, so back returns to the status
                    // screen instead of leaving; on the status screen the default back behavior
                    // applies.
                    BackHandler { showLicenses = false }
                    LicensesScreen()
                } else {
                    StatusScreen(onOpenLicenses = { showLicenses = true })
                }
            }
        }
    }

    @JvmField
    var allowNotificationsLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Allow notifications")
    }

    @JvmField
    var disableBatteryOptimizationLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Disable battery optimization")
    }

    @JvmField
    var reportProblemLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Report a problem")
    }

    @JvmField
    var licensesLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Open-source licenses")
    }
}
