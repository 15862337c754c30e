package eu.lanlaren.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import eu.lanlaren.app.navigation.NavGraph
import eu.lanlaren.app.ui.theme.MarinaTheme

/** The launcher activity: the whole app is the Compose navigation graph inside the app theme. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MarinaTheme { NavGraph() } }
    }
}
