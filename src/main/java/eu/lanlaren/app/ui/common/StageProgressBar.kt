/*
 * Draws a progress indicator for a sequence of stages with 1-based stage numbers. It shows the
 * current stage's label centred, a row of equal-width bars filled up to the current stage, and a
 * footer with the next label and a "Stage n / total" count. The labels come from a fixed,
 * zero-indexed list.
 */
package eu.lanlaren.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The list order defines the stages: index 0 is stage 1, so reordering these entries changes which
 * label each stage shows.
 */
private val STAGE_LABELS = listOf(
    "Chief Complaint", "Present Illness", "Associated Symptoms", "Past Medical History",
    "Medications", "Allergies", "Vital Signs", "Investigations", "Physical Exam",
)

@Composable
fun StageProgressBar(stage: Int, totalStages: Int = 9, modifier: Modifier = Modifier) {
    // The index is clamped: stage 0 maps to index 0 and stage 12 with 9 stages maps to index 8.
    // totalStages must be at least 1, or coerceIn throws.
    val index = (stage - 1).coerceIn(0, totalStages - 1)
    // If totalStages exceeds the list size, stages past the list fall back to a blank label.
    val current = STAGE_LABELS.getOrElse(index) { "" }
    // This is null at the last label, which selects "Final stage"; it depends on the list length,
    // not on totalStages.
    val next = STAGE_LABELS.getOrNull(index + 1)
    Column(modifier.fillMaxWidth()) {
        Text(current, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
            // Bar i is filled when i <= stage, so stage 3 fills three of nine. This uses the
            // unclamped stage.
            for (i in 1..totalStages) {
                Box(
                    Modifier
                        .weight(1f)
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(if (i <= stage) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(if (next != null) "Next: $next" else "Final stage", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.weight(1f))
            // The raw stage is shown here, so out-of-range values appear as given.
            Text("Stage $stage / $totalStages", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
