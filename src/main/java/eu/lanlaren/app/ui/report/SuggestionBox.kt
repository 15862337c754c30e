/*
 * Draws a dismissible card of white text on blue, with a leading icon that shows whether the text
 * is being read aloud. The caller owns the speaking state and both callbacks, and the card only
 * reflects that state and reports taps.
 */
package eu.lanlaren.app.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Same value as the theme's primary colour, but kept as a separate private copy, so changing the
 * brand blue means editing both.
 */
private val BrandBlue = Color(0xFF0A4B78)

/**
 * The AI's guidance for a field on a brand-blue card. Tapping the card reads it aloud and tapping
 * again stops ([onToggleSpeak]); the white cross hides it ([onClose]).
 */
@Composable
fun SuggestionBox(
    text: String,
    speaking: Boolean,
    onToggleSpeak: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background and clickable so that the fill and the ripple both keep the
    // rounded corners. Padding comes last so the whole card, padding included, stays tappable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(BrandBlue)
            .clickable(onClick = onToggleSpeak)
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (speaking) Icons.Filled.Stop else Icons.AutoMirrored.Filled.VolumeUp,
            contentDescription = if (speaking) "Stop" else "Read aloud",
            tint = Color.White,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        // Weight 1f gives the text whatever width the icon and close button leave, so long
        // guidance wraps instead of pushing the cross off the card.
        Text(
            text,
            color = Color.White,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f).padding(vertical = 10.dp),
        )
        // This is a nested clickable of its own, so tapping the cross runs onClose without also
        // toggling speech.
        IconButton(onClick = onClose, content = ComposableSingletonsSuggestionBoxKt.closeIcon)
    }
}
