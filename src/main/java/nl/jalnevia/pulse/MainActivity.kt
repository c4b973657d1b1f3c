package nl.jalnevia.pulse

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every activity instance gets the same shared content lambda.
        setContent(content = ComposableSingletonsMainActivity.appContent)
    }
}
