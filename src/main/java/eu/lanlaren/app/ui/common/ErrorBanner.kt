/*
 * Error strip for form screens: a red icon, the message and a close button on a faint red rounded
 * background. The banner does not remove itself; it stays until the caller drops the message in
 * onDismiss.
 */
package eu.lanlaren.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Same value as the auth screens' DangerRed, kept private to this file.
 */
private val DangerRed = Color(0xFFD32F2F)

/** Red strip showing [message]; the close button calls [onDismiss], which clears the error. */
@Composable
fun ErrorBanner(
    message: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding only at the start; at the end, the IconButton's minimum touch size spaces the close
    // icon from the edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(DangerRed.copy(alpha = 0.10f), RoundedCornerShape(12.dp))
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description: the icon is decorative and the message text carries the meaning.
        Icon(
            Icons.Filled.ErrorOutline,
            contentDescription = null,
            tint = DangerRed,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text all the width left over, so long messages wrap and the close
        // button stays at the end.
        Text(
            message,
            color = DangerRed,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        IconButton(onClick = onDismiss) {
            Icon(Icons.Filled.Close, contentDescription = "Dismiss", tint = DangerRed, modifier = Modifier.size(18.dp))
        }
    }
}
