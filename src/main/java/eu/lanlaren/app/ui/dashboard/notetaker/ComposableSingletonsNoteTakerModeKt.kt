/*
 * Holds a composable lambda as a single object-level value, so every use shares one instance.
 */
package eu.lanlaren.app.ui.dashboard.notetaker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The lambda reads the theme's error color from MaterialTheme, so it must run inside a
 * composition, within a RowScope such as button content.
 */
internal object ComposableSingletonsNoteTakerModeKt {
  // Label shown inside the "discard recording" text button
  internal val discardButtonContent: @Composable RowScope.() -> Unit = {
    Text("Discard recording", color = MaterialTheme.colorScheme.error)
  }
}
