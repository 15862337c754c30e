/*
 * Renders the translator screen in two phases: a setup page for choosing the patient and officer
 * languages, and an active conversation with a message list and one microphone button per speaker.
 * Data flows in from the view model's uiState and messages flows, and every user action goes back
 * out through view model methods such as setPatientLanguage, begin, startRecording, stopRecording,
 * clearError and closeLanguagePicker. Recording needs the RECORD_AUDIO permission. When it is
 * missing, the tapped speaker is remembered and recording starts only after the system dialog
 * grants it. TranslatorBubble draws one message with its original text, its translation, a
 * read-aloud control and retry rows for failed steps.
 */
package eu.lanlaren.app.ui.dashboard.translator

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import eu.lanlaren.app.R
import eu.lanlaren.app.ui.common.ErrorBanner
import eu.lanlaren.app.ui.common.Language
import eu.lanlaren.app.ui.common.LanguageSelector

/**
 * Palette for every composable here. Patient elements use BrandBlue and officer elements use
 * OfficerGreen, and DangerRed replaces either colour on a mic button while that speaker is
 * recording.
 */
private val BrandBlue = Color(0xFF0A4B78)
private val WarnAmber = Color(0xFFF59E0B)
private val OfficerGreen = Color(0xFF16A34A)
private val DangerRed = Color(0xFFD32F2F)
private val BubbleAssistantBg = Color(0xFFE6EDF2)
private val BubbleText = Color(0xFF0A0A0A)

/** 1:1 conversation view. [onNavigateToReport] is invoked when the view model requests the report. */
@Composable
fun TranslatorMode(
    viewModel: TranslatorViewModel,
    onNavigateToReport: () -> Unit,
) {
    // Both flows are collected with lifecycle awareness, so collection pauses while the host
    // lifecycle is below STARTED. Messages come from a separate flow, so a new or changed message
    // recomposes the list without a change to uiState.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val messages by viewModel.messages.collectAsStateWithLifecycle()

    // Keyed on Unit, this effect starts once when TranslatorMode enters composition and keeps
    // collecting until it leaves. Each navigateToReport emission is handed to a collector built
    // around onNavigateToReport, and the lambda captured at that first start is the one used.
    LaunchedEffect(Unit) {
        viewModel.navigateToReport.collect(TranslatorModeNavigateCollector(onNavigateToReport))
    }

    // Only the SETUP phase shows the setup page; every other phase value renders the active
    // conversation. Both views use the same view model setters, so a language chosen in either
    // place lands in the same state.
    if (state.phase == TranslatorPhase.SETUP) {
        TranslatorSetup(
            patientLanguage = state.patientLanguage,
            officerLanguage = state.officerLanguage,
            onPatientLanguageChange = viewModel::setPatientLanguage,
            onOfficerLanguageChange = viewModel::setOfficerLanguage,
            onBegin = viewModel::begin,
        )
    } else {
        TranslatorActive(state = state, messages = messages, viewModel = viewModel)
    }
}

// --- Setup phase ---

@Composable
private fun TranslatorSetup(
    patientLanguage: Language,
    officerLanguage: Language,
    onPatientLanguageChange: (Language) -> Unit,
    onOfficerLanguageChange: (Language) -> Unit,
    onBegin: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            "Select Languages:",
            color = BrandBlue,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(32.dp))

        // The title string here also picks the card's icon inside LanguageCard, so it must stay
        // exactly "Patient" for the person icon to appear.
        LanguageCard(
            title = "Patient",
            language = patientLanguage,
            onLanguageChange = onPatientLanguageChange,
        )

        Spacer(Modifier.height(16.dp))

        LanguageCard(
            title = "Medical Officer",
            language = officerLanguage,
            onLanguageChange = onOfficerLanguageChange,
        )

        Spacer(Modifier.height(32.dp))

        // Tapping calls viewModel.begin. This composable does not switch views itself; the active
        // view appears only once uiState reports a phase other than SETUP.
        Button(
            onClick = onBegin,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = RoundedCornerShape(25.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = BrandBlue,
                contentColor = Color.White,
            ),
        ) {
            // Mic icon
            Text(" 🎤 Begin")
        }
    }
}

/**
 * Holds no selection of its own. The selector shows the passed language and reports picks through
 * onLanguageChange, so the card changes only when the caller recomposes it with a new value.
 */
@Composable
private fun LanguageCard(
    title: String,
    language: Language,
    onLanguageChange: (Language) -> Unit,
) {
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is chosen by exact string match. Any title other than "Patient",
                // including "Medical Officer", gets the stethoscope drawable.
                if (title == "Patient") {
                    Icon(
                        Icons.Filled.Person,
                        contentDescription = null,
                        tint = BrandBlue,
                        modifier = Modifier.size(22.dp),
                    )
                } else {
                    Icon(
                        painterResource(R.drawable.ic_stethoscope),
                        contentDescription = null,
                        tint = BrandBlue,
                        modifier = Modifier.size(22.dp),
                    )
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    title,
                    color = BrandBlue,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Spacer(Modifier.height(12.dp))
            LanguageSelector(
                selected = language,
                onSelected = onLanguageChange,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

// --- Active conversation phase ---

@Composable
private fun TranslatorActive(
    state: TranslatorUiState,
    messages: List<TranslatorMessage>,
    viewModel: TranslatorViewModel,
) {
    // One list state is shared by the LazyColumn and the auto-scroll effect below, so the effect
    // can move the visible list.
    val listState = rememberLazyListState()
    val context = LocalContext.current
    // Asked only when the microphone permission is missing; the tapped speaker records once it is granted.
    var askingFor by remember { mutableStateOf<Speaker?>(null) }
    // The result callback reads askingFor when the result arrives, so it starts recording for the
    // most recent tapped speaker. On denial nothing is started and no message is shown.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) askingFor?.let(viewModel::startRecording)
    }
    // The permission is checked on every tap rather than once, because the user can revoke it in
    // system settings while this screen stays open.
    fun startOrAsk(speaker: Speaker) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            viewModel.startRecording(speaker)
        } else {
            // askingFor must be set before launch. Otherwise the result callback would find null
            // and start no recording even when permission is granted.
            askingFor = speaker
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Runs each time the message count changes and scrolls to the last index; with 5 messages it
    // animates to index 4. Edits that keep the count, such as a translation arriving for an
    // existing message, do not trigger a scroll. The isNotEmpty check keeps the target index from
    // becoming -1.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    // The sheet stays composed while showLanguagePicker is true. Language picks are applied
    // immediately through the setters with no confirm step, and closing the sheet only calls
    // closeLanguagePicker.
    if (state.showLanguagePicker) {
        // Language picker shown as a bottom sheet
        ChangeLanguagesDialog(
            patientLanguage = state.patientLanguage,
            officerLanguage = state.officerLanguage,
            onPatientLanguageChange = viewModel::setPatientLanguage,
            onOfficerLanguageChange = viewModel::setOfficerLanguage,
            onDismiss = viewModel::closeLanguagePicker,
        )
    }

    // Top to bottom: optional error banner, optional progress bar, the weighted message area, a
    // divider, then the fixed mic bar.
    Column(modifier = Modifier.fillMaxSize()) {
        // Error banner
        state.errorMessage?.let { msg ->
            ErrorBanner(
                message = msg,
                onDismiss = viewModel::clearError,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }

        // Processing indicator
        if (state.isProcessing) {
            // No progress value is given, so the bar is indeterminate and shows only that work is
            // under way, not how far it has got.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = BrandBlue,
                trackColor = BubbleAssistantBg,
            )
        }

        // Message list
        if (messages.isEmpty()) {
            // weight(1f) lets the hint fill the free space, which keeps the mic bar pinned to the
            // bottom even when there are no messages.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Tap a speaker's microphone and talk. Marina transcribes and translates it for the other person.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else {
            // The list takes the same weighted slot as the empty-state hint, so switching between
            // them does not move the mic bar.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The item renderer is built once per list content pass from the current messages,
                // state and view model, then called for each index with the item scope. Keys come
                // from each message's id, which keeps scroll position and item state attached to
                // the message as the list changes. Ids must be unique, because LazyColumn rejects
                // duplicate keys.
                val itemContent = TranslatorActiveItemContent(messages, state, viewModel)
                items(
                    messages.size,
                    key = TranslatorActiveItemsKey({ it.id }, messages),
                    contentType = TranslatorActiveItemsContentType(TranslatorActiveItemsDefaultContentType, messages),
                ) { index -> itemContent(this, index) }
            }
        }

        HorizontalDivider()

        // Bottom speaker microphone bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The label is the upper-cased language code, so "en" shows as "EN". The button is
            // enabled when nobody is recording or the patient is, and never while processing. If
            // the officer is recording, this button is disabled. A tap stops an active patient
            // recording, and otherwise starts one or first asks for the microphone permission.
            SpeakerMic(
                label = state.patientLanguage.code.uppercase(),
                isPatient = true,
                color = BrandBlue,
                isRecording = state.recordingSpeaker == Speaker.PATIENT,
                enabled = (state.recordingSpeaker == null || state.recordingSpeaker == Speaker.PATIENT)
                    && !state.isProcessing,
                onTap = {
                    if (state.recordingSpeaker == Speaker.PATIENT) viewModel.stopRecording()
                    else startOrAsk(Speaker.PATIENT)
                },
                modifier = Modifier.weight(1f),
            )

            // Mirrors the patient button with the speakers swapped, so at most one speaker's
            // button is usable while a recording runs.
            SpeakerMic(
                label = state.officerLanguage.code.uppercase(),
                isPatient = false,
                color = OfficerGreen,
                isRecording = state.recordingSpeaker == Speaker.OFFICER,
                enabled = (state.recordingSpeaker == null || state.recordingSpeaker == Speaker.OFFICER)
                    && !state.isProcessing,
                onTap = {
                    if (state.recordingSpeaker == Speaker.OFFICER) viewModel.stopRecording()
                    else startOrAsk(Speaker.OFFICER)
                },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * A circular record/stop button with a pulsing halo and a label underneath. All behaviour comes
 * from the parameters, and the only internal state is the animation.
 */
@Composable
internal fun SpeakerMic(
    label: String,
    isPatient: Boolean,
    color: Color,
    isRecording: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onTap: () -> Unit,
) {
    val pulse = rememberInfiniteTransition(label = "pulse")
    // The animation always runs. When not recording, its target equals its start, so the value
    // stays at 1; when recording, it swings between 1.0 and 1.10. One tween lasts 650 ms and
    // Reverse mode plays it back, so a full grow-and-shrink cycle is 1.3 s.
    val scale by pulse.animateFloat(
        initialValue = 1f,
        targetValue = if (isRecording) 1.10f else 1.00f,
        animationSpec = infiniteRepeatable(
            animation = tween(650, easing = EaseInOut),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "scale",
    )

    // A disabled button gets no click handler at all, rather than a handler that ignores taps, so
    // it also shows no ripple.
    Column(
        modifier = modifier.then(if (enabled) Modifier.clickable { onTap() } else Modifier),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Dimming to 0.4 covers only the two circles; the label or "Recording…" text below keeps
        // full opacity.
        Box(
            modifier = Modifier.alpha(if (enabled) 1f else 0.4f),
            contentAlignment = Alignment.Center,
        ) {
            // Pulse ring
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .scale(if (isRecording) scale else 1f)
                    .clip(CircleShape)
                    .background((if (isRecording) DangerRed else color).copy(alpha = 0.15f)),
            )
            // Solid circle
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(if (isRecording) DangerRed else color),
                contentAlignment = Alignment.Center,
            ) {
                // The content description tracks the icon, so accessibility services announce
                // "Stop" while recording and "Record" otherwise.
                Icon(
                    imageVector = if (isRecording) Icons.Filled.Stop else Icons.Filled.Mic,
                    contentDescription = if (isRecording) "Stop" else "Record",
                    tint = Color.White,
                    modifier = Modifier.size(32.dp),
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        // While recording, the language label is replaced rather than joined by the red status
        // text, so the column keeps one line of text.
        if (isRecording) {
            Text(
                "Recording…",
                color = DangerRed,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
            )
        } else {
            Text(
                label,
                color = color,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/**
 * A bottom sheet that reuses LanguageCard for both roles. skipPartiallyExpanded makes it open
 * fully with no half-height stop. Swiping it away and pressing Done both go to onDismiss, so they
 * have the same effect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChangeLanguagesDialog(
    patientLanguage: Language,
    officerLanguage: Language,
    onPatientLanguageChange: (Language) -> Unit,
    onOfficerLanguageChange: (Language) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Select Languages:",
                color = BrandBlue,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
            // The positional arguments follow LanguageCard's order: title, language, then
            // callback. The titles must match the setup page's strings for the icons to match.
            LanguageCard("Patient", patientLanguage, onPatientLanguageChange)
            Spacer(Modifier.height(16.dp))
            LanguageCard("Medical Officer", officerLanguage, onOfficerLanguageChange)
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(25.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BrandBlue,
                    contentColor = Color.White,
                ),
                content = ComposableSingletonsTranslatorModeKt.doneButtonContent,
            )
        }
    }
}

// --- Bubble rendering ---

@Composable
internal fun TranslatorBubble(
    message: TranslatorMessage,
    isReadAloudPlaying: Boolean,
    isReadAloudLoading: Boolean,
    onReadAloud: () -> Unit,
    onRetryTranslation: () -> Unit = {},
    onRetryTranscription: () -> Unit = {},
) {
    // Any speaker other than PATIENT is drawn as the officer: green label, right-aligned bubble
    // and the "Medical Officer" name.
    val isPatient = message.speaker == Speaker.PATIENT
    val speakerColor = if (isPatient) BrandBlue else OfficerGreen
    val speakerName = if (isPatient) "Patient" else "Medical Officer"
    val alignment = if (isPatient) Arrangement.Start else Arrangement.End

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = alignment,
        verticalAlignment = Alignment.Top,
    ) {
        // The bubble is capped at 320 dp wide, so long text wraps inside it instead of spanning
        // the row.
        Column(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .background(BubbleAssistantBg, RoundedCornerShape(12.dp))
                .padding(12.dp),
        ) {
            // Speaker label
            Text(
                speakerName,
                color = speakerColor,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))

            // Original text (or placeholder for pending audio)
            if (message.pendingAudioPath != null) {
                Text(
                    "Recording saved — not sent yet",
                    color = BubbleText.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodyLarge,
                    fontStyle = FontStyle.Italic,
                )
            } else {
                Text(
                    message.original,
                    color = BubbleText,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            // Translation
            if (message.translation != null) {
                Spacer(Modifier.height(6.dp))
                HorizontalDivider(thickness = 0.5.dp, color = BubbleText.copy(alpha = 0.15f))
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        message.translation,
                        modifier = Modifier.weight(1f),
                        color = BubbleText.copy(alpha = 0.70f),
                        style = MaterialTheme.typography.bodyLarge,
                        fontStyle = FontStyle.Italic,
                    )
                    if (message.translationLang != null) {
                        Spacer(Modifier.width(4.dp))
                        IconButton(
                            onClick = onReadAloud,
                            modifier = Modifier.size(36.dp),
                        ) {
                            // The first matching branch wins, so loading shows the spinner even if
                            // playing is also true. The same onReadAloud callback serves both
                            // start and stop; the bubble does not tell them apart, and the caller
                            // decides what a tap means.
                            when {
                                isReadAloudLoading -> CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp,
                                    color = speakerColor,
                                )
                                isReadAloudPlaying -> Icon(
                                    Icons.Filled.Stop,
                                    contentDescription = "Stop",
                                    tint = speakerColor,
                                    modifier = Modifier.size(22.dp),
                                )
                                else -> Icon(
                                    Icons.AutoMirrored.Filled.VolumeUp,
                                    contentDescription = "Read aloud",
                                    tint = speakerColor,
                                    modifier = Modifier.size(22.dp),
                                )
                            }
                        }
                    }
                }
            }

            // Transcription-failed indicator
            if (message.transcribeFailed) {
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Filled.CloudOff,
                        contentDescription = null,
                        tint = WarnAmber,
                        modifier = Modifier.size(14.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "Not sent — no connection",
                        color = WarnAmber,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.weight(1f))
                    TextButton(
                        onClick = onRetryTranscription,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    ) {
                        Text("Retry", color = speakerColor, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            // Translation-failed indicator
            if (message.translationFailed) {
                Spacer(Modifier.height(6.dp))
                HorizontalDivider(thickness = 0.5.dp, color = BubbleText.copy(alpha = 0.15f))
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Filled.CloudOff,
                        contentDescription = null,
                        tint = WarnAmber,
                        modifier = Modifier.size(14.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "Not translated — no connection",
                        color = WarnAmber,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.weight(1f))
                    TextButton(
                        onClick = onRetryTranslation,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    ) {
                        Text("Retry", color = speakerColor, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}
