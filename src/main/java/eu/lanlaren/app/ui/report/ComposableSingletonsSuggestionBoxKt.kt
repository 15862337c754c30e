/*
 * Supplies a single fixed composable for the suggestion overlay's close control.
 */
package eu.lanlaren.app.ui.report

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Close icon shown on the suggestion overlay.
object ComposableSingletonsSuggestionBoxKt {

    /**
     * The white tint is fixed rather than taken from the theme, so it does not change between
     * light and dark themes.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
    }
}
