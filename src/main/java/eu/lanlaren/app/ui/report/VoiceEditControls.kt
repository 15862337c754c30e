/*
 * Draws a dictation button, a status label, a keep/undo pair, notes about the finished edit and a
 * failure banner, all driven by flows from VoiceEditController. The phase flow decides which parts
 * appear, and the level flow enlarges the ring around the button while recording. The first tap
 * captures the caller's context and starts recording. The next tap passes that captured context to
 * finish. While the controller transcribes or revises, the button takes no taps. Undo calls
 * onRevert before controller.discard, so the caller restores its own text before the controller
 * drops the edit.
 */
package eu.lanlaren.app.ui.report

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.SubdirectoryArrowRight
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Fixed colours for this file: BrandBlue and DangerRed swap on the button as recording toggles,
 * amber marks notes and the failure banner, and CountGreen tints only the keep action.
 */
private val BrandBlue = Color(0xFF0A4B78)
private val DangerRed = Color(0xFFFF3B30)
private val CountAmber = Color(0xFFCA8A05)
private val CountGreen = Color(0xFF16A34A)

/**
 * The "edit by voice" block for a report card.
 *
 * The caller owns the text and the vitals and hands them over through [context];
 * a finished edit is then either kept or reverted by the user.
 *
 * @param context builds the [VoiceEditContext]; it is captured when dictation starts
 *   and passed to the controller when dictation ends.
 */
@Composable
fun VoiceEditControls(
    controller: VoiceEditController,
    context: () -> VoiceEditContext,
    onRevert: () -> Unit,
    modifier: Modifier = Modifier,
    idleText: String = "Edit by voice",
) {
    // Each flow is collected only while the lifecycle is at least started, so a value that arrives
    // then triggers recomposition.
    val phase by controller.phase.collectAsStateWithLifecycle()
    val level by controller.level.collectAsStateWithLifecycle()
    val unmapped by controller.unmapped.collectAsStateWithLifecycle()
    val warnings by controller.warnings.collectAsStateWithLifecycle()

    // The context is frozen the instant the user starts dictating.
    val pendingContext = remember { mutableStateOf<VoiceEditContext?>(null) }

    // Any phase other than these four, including Failed, leaves all three flags false, so the
    // button stays clickable and the label falls back to idleText.
    val recording = phase is VoiceEditController.Phase.Recording
    val confirming = phase is VoiceEditController.Phase.Confirming
    val busy = phase is VoiceEditController.Phase.Transcribing ||
        phase is VoiceEditController.Phase.Revising

    // When not recording, both ends of the animation are 1f, so the pulse stays flat without being
    // stopped.
    val pulse = rememberInfiniteTransition(label = "pulse")
    // Each half-cycle takes 650 ms and reverses, so the full pulse is 1300 ms. During recording
    // the ring adds level * 0.12 to this value: at the 1.1 peak with level 0.5, the ring is drawn
    // at 1.16 times its 52 dp size.
    val scale by pulse.animateFloat(
        initialValue = 1f,
        targetValue = if (recording) 1.1f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(650, easing = EaseInOut),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "scale",
    )

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While busy, the alpha is halved and the clickable is dropped, so a tap during
            // transcription can neither start a new recording nor finish one a second time.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .alpha(if (busy) 0.5f else 1f)
                    .then(
                        if (busy) Modifier
                        else Modifier.clickable {
                            // Finishing uses the context captured at start, so the edit applies to
                            // the text as it was when dictation began. If nothing was captured, a
                            // fresh context is built now.
                            if (recording) {
                                val ctx = pendingContext.value ?: context()
                                // The slot is cleared before finish, so the next dictation must
                                // capture a new context.
                                pendingContext.value = null
                                controller.finish(
                                    ctx.currentText, ctx.currentVitals, ctx.suggestion,
                                    ctx.suggestionShown, ctx.chiefComplaint,
                                )
                            } else {
                                // The context is captured before recording starts, so it reflects
                                // the state at the moment of the tap.
                                pendingContext.value = context()
                                controller.startRecording()
                            }
                        },
                    ),
            ) {
                // The pulse ring is driven by the live mic level.
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .scale(if (recording) scale + level * 0.12f else 1f)
                        .clip(CircleShape)
                        .background((if (recording) DangerRed else BrandBlue).copy(alpha = 0.15f)),
                )
                // The 40 dp disc sits centred inside the 52 dp ring, leaving a 6 dp halo on each
                // side at rest.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(if (recording) DangerRed else BrandBlue),
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner takes the icon's place while busy, which also hides the stop
                    // icon during processing.
                    if (busy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp,
                        )
                    } else {
                        // The icon and its spoken description both follow recording: stop while
                        // dictating, mic otherwise.
                        Icon(
                            if (recording) Icons.Filled.Stop else Icons.Filled.Mic,
                            contentDescription = if (recording) "Stop dictating" else "Edit by voice",
                            tint = Color.White, modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
            Spacer(Modifier.width(10.dp))
            // Recording is tested first and Confirming last. Failed and any unlisted phase show
            // idleText, and the banner below explains a failure.
            val label = when {
                recording -> "Recording — tap to finish"
                phase is VoiceEditController.Phase.Transcribing -> "Transcribing…"
                phase is VoiceEditController.Phase.Revising -> "Applying…"
                phase is VoiceEditController.Phase.Confirming -> "Keep this edit?"
                else -> idleText
            }
            // The label turns red only while recording, matching the button.
            Text(
                text = label,
                style = MaterialTheme.typography.bodySmall,
                color = if (recording) DangerRed else MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // The weighted spacer pushes the two actions to the row's end. They exist only while
            // an edit awaits a decision.
            if (confirming) {
                Spacer(Modifier.weight(1f))
                // onRevert runs before discard, so the caller puts back its text before the
                // controller clears the pending edit.
                CircleAction(
                    icon = Icons.Filled.Close,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    description = "Undo this edit",
                    onClick = { onRevert(); controller.discard() },
                )
                Spacer(Modifier.width(10.dp))
                // Keep only calls accept. The caller's text is left as the edit made it.
                CircleAction(
                    icon = Icons.Filled.Check,
                    color = CountGreen,
                    description = "Keep this edit",
                    onClick = { controller.accept() },
                )
            }
        }

        // These notes appear only while confirming. They are hidden during recording or after
        // accept or discard.
        if (confirming) {
            // A dictated field that isn't a vital sign is shown so it can be added elsewhere.
            unmapped?.let { field ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // The icon is decorative, so it has no content description, and screen readers
                    // read only the text beside it.
                    Icon(
                        Icons.Filled.SubdirectoryArrowRight, contentDescription = null,
                        tint = CountAmber, modifier = Modifier.size(14.dp),
                    )
                    // A fixed prompt sits above the unmapped text itself, in a tighter two dp
                    // column.
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            "Not a vital sign — add it to another field:",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(field, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface)
                    }
                }
            }
            // Each warning gets its own row. An empty list draws nothing.
            warnings.forEach { note ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Icon(
                        Icons.Filled.Warning, contentDescription = null,
                        tint = CountAmber, modifier = Modifier.size(14.dp),
                    )
                    Text(
                        note, style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        (phase as? VoiceEditController.Phase.Failed)?.let { failed ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(CountAmber.copy(alpha = 0.10f))
                    .padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon carries no description, so the banner is announced through its message
                // alone.
                Icon(Icons.Filled.Warning, null, tint = CountAmber, modifier = Modifier.size(14.dp))
                // The weight lets a long message wrap while keeping Dismiss pinned at the row's
                // end.
                Text(
                    failed.message, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f),
                )
                // Dismiss only calls dismissError. Because Failed is not busy, the mic button
                // stays tappable while the banner is shown.
                Text(
                    "Dismiss", style = MaterialTheme.typography.labelSmall,
                    color = BrandBlue, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { controller.dismissError() },
                )
            }
        }
    }
}

/**
 * Draws a 36 dp circle filled with a 15 percent tint of color, with an 18 dp icon in full color.
 * The whole circle is the tap target, and description is what screen readers announce.
 */
@Composable
private fun CircleAction(
    icon: ImageVector,
    color: Color,
    description: String,
    onClick: () -> Unit,
) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.15f))
            .clickable(onClick = onClick),
    ) {
        Icon(icon, contentDescription = description, tint = color, modifier = Modifier.size(18.dp))
    }
}
