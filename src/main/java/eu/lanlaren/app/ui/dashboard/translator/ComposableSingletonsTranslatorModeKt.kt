/*
 * Holds two fixed composable lambdas for the contents of translator buttons. The start content is
 * a 24 dp play icon, a 10 dp gap and a medium-weight "Start" label. The done content is only a
 * semibold "Done" label.
 */
package eu.lanlaren.app.ui.dashboard.translator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.lanlaren.app.R

/**
 * Contents of the translator's "Start" and "Done" buttons.
 */
internal object ComposableSingletonsTranslatorModeKt {
    /**
     * Kept as an object field, so every use shares this one lambda instance.
     */
    @JvmField
    val startButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_play),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
        )
        Spacer(Modifier.width(10.dp))
        Text(text = "Start", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
    }

    @JvmField
    val doneButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Done", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    }
}
