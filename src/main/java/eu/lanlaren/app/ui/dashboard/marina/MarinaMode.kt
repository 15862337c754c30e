/*
 * Renders the AI interview tab in two phases, chosen by the phase field of the view model's state:
 * a setup screen that picks the patient and officer languages, then the chat. Data flows one way.
 * The composables read uiState and displayMessages and send every action (language picks, start,
 * recording, typed answers, skip, retry, read-aloud) back as view-model calls. Only the list
 * scroll position and the typed draft are kept locally. A separate navigateToReport flow,
 * collected while the tab is shown, hands over to the report screen. ChatBubble draws a single
 * message with its text or a pending-recording note, an optional translation and a retry row.
 */
package eu.lanlaren.app.ui.dashboard.marina

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import eu.lanlaren.app.ui.common.ErrorBanner
import eu.lanlaren.app.ui.common.Language
import eu.lanlaren.app.ui.common.LanguageSelector
import eu.lanlaren.app.ui.common.StageProgressBar
import eu.lanlaren.app.ui.dashboard.translator.SpeakerMic

/** Brand colour; internal because ComposableSingletonsMarinaModeKt tints its icons with it. */
internal val BrandBlue = Color(0xFF0A4B78)
/**
 * Palette for this file only. Amber marks unsent messages and green is the interviewer's speaker
 * colour. Every bubble, on either side, shares one light background and near-black text, and the
 * progress bar reuses that background as its track.
 */
private val WarnAmber = Color(0xFFF59E0B)
private val OfficerGreen = Color(0xFF16A34A)
private val BubbleAssistantBg = Color(0xFFE6EDF2)
private val BubbleText = Color(0xFF0A0A0A)

/** The AI interview tab. [onNavigateToReport] is invoked when the view model hands over to the report. */
@Composable
fun MarinaMode(
    viewModel: MarinaModeViewModel,
    onNavigateToReport: () -> Unit,
) {
    // Both flows are collected with lifecycle awareness, so collection pauses while the screen is
    // below STARTED. Each new value recomposes the screen.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val messages by viewModel.displayMessages.collectAsStateWithLifecycle()

    // Collected once while the tab is shown; each event opens the report.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so collection starts once when this composable enters composition and is
        // cancelled when it leaves. A recomposition does not restart it.
        viewModel.navigateToReport.collect(NavigateToReportCollector(onNavigateToReport))
    }

    // Only SETUP shows the language pickers; every other phase value falls through to the
    // interview view.
    if (state.phase == MarinaPhase.SETUP) {
        // The language picks and Start go straight to the view model through method references.
        // The setup keeps no state of its own, so the languages shown are always the ones in
        // uiState.
        MarinaSetup(
            patientLanguage = state.patientLanguage,
            officerLanguage = state.officerLanguage,
            onPatientLanguageChange = viewModel::setPatientLanguage,
            onOfficerLanguageChange = viewModel::setOfficerLanguage,
            onStart = viewModel::beginInterview,
        )
    } else {
        MarinaInterview(state = state, messages = messages, viewModel = viewModel)
    }
}

// --- Setup phase ---

@Composable
private fun MarinaSetup(
    patientLanguage: Language,
    officerLanguage: Language,
    onPatientLanguageChange: (Language) -> Unit,
    onOfficerLanguageChange: (Language) -> Unit,
    onStart: () -> Unit,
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
        // The patient card sits above the officer card; each card's picker reports only its own
        // participant's language.
        LanguageCard("Patient", ComposableSingletonsMarinaModeKt.patientIcon, patientLanguage, onPatientLanguageChange)
        Spacer(Modifier.height(16.dp))
        LanguageCard("Medical Officer", ComposableSingletonsMarinaModeKt.officerIcon, officerLanguage, onOfficerLanguageChange)
        Spacer(Modifier.height(32.dp))
        // Start has no enabled condition, so a tap always reaches beginInterview, even when both
        // cards show the same language.
        Button(
            onClick = onStart,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            shape = RoundedCornerShape(25.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = BrandBlue,
                contentColor = Color.White,
            ),
            content = ComposableSingletonsMarinaModeKt.startButtonContent,
        )
    }
}

/** One card per participant: its icon and title over a LanguageSelector. */
@Composable
private fun LanguageCard(
    title: String,
    icon: @Composable () -> Unit,
    language: Language,
    onLanguageChange: (Language) -> Unit,
) {
    OutlinedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                icon()
                Spacer(Modifier.width(8.dp))
                Text(
                    title,
                    color = BrandBlue,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Spacer(Modifier.height(12.dp))
            // The card passes its language and callback through unchanged; the drop-down's open
            // state lives inside LanguageSelector.
            LanguageSelector(
                selected = language,
                onSelected = onLanguageChange,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

// --- Interview phase ---

@Composable
private fun MarinaInterview(
    state: MarinaModeUiState,
    messages: List<DisplayMessage>,
    viewModel: MarinaModeViewModel,
) {
    val listState = rememberLazyListState()
    val context = LocalContext.current
    // rememberSaveable keeps a half-typed answer when the activity is recreated. The draft is
    // cleared only by the Send button.
    var draft by rememberSaveable { mutableStateOf("") }
    // Asked only when the microphone permission is missing; recording starts once it is granted.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.startRecording()
    }
    // A turn (transcription or reply) in flight blocks the mic, the text answer and Skip Stage.
    val busy = state.isLoading || state.isTranscribing

    // Runs again whenever the message count changes. Going from 4 to 5 messages, for example,
    // animates to index 4, the newest. A change that keeps the count, such as new text in an
    // existing message, does not scroll. The isNotEmpty check avoids asking for index -1.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The banner shows only while errorMessage is set. Dismissing it asks the view model to
        // clear the error instead of hiding it locally, so the banner stays until the state drops
        // the message.
        state.errorMessage?.let { msg ->
            ErrorBanner(
                message = msg,
                onDismiss = viewModel::clearError,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }

        // The bar follows currentStage. Skip Stage is disabled while a turn is in flight, while
        // recording and once isDone is set, so a skip cannot interleave with an answer being
        // processed.
        StageProgressBar(stage = state.currentStage, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        OutlinedButton(
            onClick = viewModel::skipStage,
            enabled = !busy && !state.isRecording && !state.isDone,
            modifier = Modifier
                .align(Alignment.End)
                .padding(end = 16.dp),
            content = ComposableSingletonsMarinaModeKt.skipStageButtonContent,
        )

        // An indeterminate bar for either a transcription or a reply in flight. Because it sits in
        // the column above the weighted list, the list loses its height while busy.
        if (busy) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = BrandBlue,
                trackColor = BubbleAssistantBg,
            )
        }

        // weight(1f) gives the list whatever height the banner, bars, mic and input row leave,
        // which keeps the input at the bottom.
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each item's key is the message id, so a bubble keeps its identity when messages
            // around it change. The item content gets the read-aloud toggle and a retry that
            // passes the tapped message's id to the view model.
            items(
                count = messages.size,
                key = InterviewContentItemKey({ it.id }, messages),
                contentType = InterviewContentItemContentType(InterviewContentDefaultContentType, messages),
                itemContent = InterviewContentItemContent(
                    messages, state, viewModel::toggleSpeak, { viewModel.retry(it.id) },
                ).content,
            )
        }

        HorizontalDivider()

        // The patient answers by voice; tapping again stops and sends the recording.
        SpeakerMic(
            label = state.patientLanguage.code.uppercase(),
            isPatient = true,
            color = BrandBlue,
            isRecording = state.isRecording,
            // Stopping stays possible while recording; otherwise the mic waits for the turn in flight.
            enabled = state.isRecording || (!busy && !state.isDone),
            onTap = {
                when {
                    // Order matters: while recording, a tap always stops, and the mic stays
                    // enabled for that. The permission is checked only when idle. If it is
                    // granted, recording starts at once; otherwise the launcher asks, and its
                    // callback starts recording only on a grant.
                    state.isRecording -> viewModel.stopRecording()
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED -> viewModel.startRecording()
                    else -> micPermission.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 12.dp),
        )

        // Typed answer, sent like a transcribed one; the view model drops a blank one.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field stays editable while busy or recording; only the Send button below is
            // disabled.
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                placeholder = { Text("Type the patient's answer") },
                shape = RoundedCornerShape(24.dp),
                modifier = Modifier.weight(1f),
            )
            // The draft is cleared right after sendMessage is called, without waiting for any
            // result.
            IconButton(
                onClick = {
                    viewModel.sendMessage(draft)
                    draft = ""
                },
                enabled = !busy && !state.isRecording && !state.isDone,
                colors = IconButtonDefaults.iconButtonColors(contentColor = BrandBlue),
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
            }
        }
    }
}

// --- Bubble rendering ---

/**
 * One interview message: the interviewer's on the start side with a read-aloud toggle, the
 * patient's on the end side. A failed bubble retries when tapped.
 */
@Composable
fun ChatBubble(
    message: DisplayMessage,
    isSpeaking: Boolean,
    ttsLoading: Boolean,
    onToggleSpeak: () -> Unit,
    onRetry: () -> Unit,
) {
    // Any role other than "assistant" is drawn as the patient: on the end side and labelled
    // Patient.
    val isAssistant = message.role == "assistant"
    // Green for the interviewer and blue for the patient. This colour tints the name label, the
    // read-aloud controls and the Retry text.
    val speakerColor = if (isAssistant) OfficerGreen else BrandBlue

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isAssistant) Arrangement.Start else Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        // clickable comes before background and padding, so the tap area covers the whole padded
        // bubble, up to 320 dp wide. It is enabled only for failed messages, which makes the
        // bubble itself a second retry target besides the Retry button.
        Column(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .clickable(enabled = message.failed, onClick = onRetry)
                .background(BubbleAssistantBg, RoundedCornerShape(12.dp))
                .padding(12.dp),
        ) {
            Text(
                if (isAssistant) "Marina" else "Patient",
                color = speakerColor,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // A pending audio path takes precedence over content, so the placeholder shows
                // even when content is not empty.
                if (message.pendingAudioPath != null) {
                    // A recording whose transcription did not go through has no text yet.
                    Text(
                        "Recording saved — not sent yet",
                        modifier = Modifier.weight(1f, fill = false),
                        color = BubbleText.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodyLarge,
                        fontStyle = FontStyle.Italic,
                    )
                } else {
                    // weight(1f, fill = false) lets long text wrap while short text takes only the
                    // width it needs, leaving room for the speaker button on interviewer bubbles.
                    Text(
                        message.content,
                        modifier = Modifier.weight(1f, fill = false),
                        color = BubbleText,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // Only the interviewer's questions are read aloud.
                if (isAssistant) {
                    Spacer(Modifier.width(4.dp))
                    IconButton(onClick = onToggleSpeak, modifier = Modifier.size(36.dp)) {
                        // Loading takes precedence over speaking: a spinner shows while speech is
                        // being fetched, Stop shows while it plays, and otherwise the read-aloud
                        // icon shows. Every state sends the same tap to onToggleSpeak.
                        when {
                            ttsLoading -> CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                                color = speakerColor,
                            )
                            isSpeaking -> Icon(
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

            // The translation is drawn only when present, below a faint divider and in italics, to
            // set it apart from the original text.
            if (message.translation != null) {
                Spacer(Modifier.height(6.dp))
                HorizontalDivider(thickness = 0.5.dp, color = BubbleText.copy(alpha = 0.15f))
                Spacer(Modifier.height(6.dp))
                Text(
                    message.translation,
                    color = BubbleText.copy(alpha = 0.70f),
                    style = MaterialTheme.typography.bodyLarge,
                    fontStyle = FontStyle.Italic,
                )
            }

            // Shown for any failed message, interviewer or patient, with the Retry text in that
            // speaker's colour.
            if (message.failed) {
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
                    // The weighted spacer pushes Retry to the bubble's end edge.
                    Spacer(Modifier.weight(1f))
                    TextButton(
                        onClick = onRetry,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    ) {
                        Text("Retry", color = speakerColor, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}
