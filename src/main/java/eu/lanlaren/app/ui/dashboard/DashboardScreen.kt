/*
 * Shows a four-tab dashboard (interview, note taker, translator, profile) in a Scaffold, and uses
 * the selected tab index to choose both the body and the top-bar buttons. It collects the UI state
 * of all three mode view models, works out whether the current tab is in a session, and uses that
 * to choose between back/reset, stop and report actions. Two confirmation dialogs are driven by
 * local remembered flags, and confirming one calls the matching view model action. The tab index
 * must stay within 0..3, because it both indexes the titles list and selects branches by number;
 * the bottom bar writes it back through its callback.
 */
package eu.lanlaren.app.ui.dashboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import eu.lanlaren.app.ui.auth.ProfileTabContent
import eu.lanlaren.app.ui.auth.ProfileViewModel
import eu.lanlaren.app.ui.dashboard.marina.MarinaMode
import eu.lanlaren.app.ui.dashboard.marina.MarinaModeViewModel
import eu.lanlaren.app.ui.dashboard.marina.MarinaPhase
import eu.lanlaren.app.ui.dashboard.notetaker.NoteTakerMode
import eu.lanlaren.app.ui.dashboard.notetaker.NoteTakerViewModel
import eu.lanlaren.app.ui.dashboard.notetaker.RecordingPhase
import eu.lanlaren.app.ui.dashboard.translator.TranslatorMode
import eu.lanlaren.app.ui.dashboard.translator.TranslatorPhase
import eu.lanlaren.app.ui.dashboard.translator.TranslatorViewModel

/**
 * The caller supplies all four view models; this screen only reads their state and calls their
 * actions, and onNavigateToReport is passed down to the mode screens as well as used directly by
 * the report button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    marinaModeViewModel: MarinaModeViewModel,
    noteTakerViewModel: NoteTakerViewModel,
    translatorViewModel: TranslatorViewModel,
    profileViewModel: ProfileViewModel,
    onNavigateToReport: () -> Unit,
    onLogout: () -> Unit
) {
    // The dashboard starts on index 1, the Note Taker tab; plain remember keeps the index across
    // recompositions but not across a configuration change.
    var selectedTab by remember { mutableIntStateOf(1) }
    // Only the back button sets this flag; any dialog button or an outside dismiss clears it.
    var showResetDialog by remember { mutableStateOf(false) }
    // Only the note taker Stop button sets this flag, and that button is shown only while
    // recording or paused.
    var showStopRecordingDialog by remember { mutableStateOf(false) }
    // Position i is the title for tab index i, so tabs[selectedTab] in the app bar would throw if
    // the index ever left 0..3.
    val tabs = listOf("AI Interview", "Note Taker", "Translator", "Profile")

    // ── Hoisted UI states ──
    val marinaUiState by marinaModeViewModel.uiState.collectAsStateWithLifecycle()
    // All three states are collected whatever tab is shown, so inSession and the top-bar buttons
    // read current values for whichever tab is selected.
    val noteTakerUiState by noteTakerViewModel.uiState.collectAsStateWithLifecycle()
    val translatorUiState by translatorViewModel.uiState.collectAsStateWithLifecycle()

    // Each mode defines a session differently: the interview counts only in INTERVIEW, the note
    // taker in any phase but IDLE, and the translator only in ACTIVE. For example, a PAUSED note
    // taker gives true, which shows the back arrow.
    val inSession = when (selectedTab) {
        0 -> marinaUiState.phase == MarinaPhase.INTERVIEW
        1 -> noteTakerUiState.phase != RecordingPhase.IDLE
        2 -> translatorUiState.phase == TranslatorPhase.ACTIVE
        else -> false
    }

    // ── Reset confirmation dialog ──
    if (showResetDialog) {
        // Tab 0 falls under else; the dialog can only be opened from tabs 0 to 2, because the back
        // button needs inSession.
        val (title, message) = when (selectedTab) {
            1 -> "Discard this recording?" to "This will delete the audio and the report so far. This can't be undone."
            2 -> "Start a new conversation?" to "This clears the current conversation and returns to language selection."
            else -> "Start a new interview?" to "This clears the current interview and returns to language selection."
        }
        // For example, tab 2 gives "Start over" / "Keep conversation", tab 0 gives "Start over" /
        // "Keep interview", and tab 1 gives "Discard" / "Keep recording".
        val (confirmLabel, dismissLabel) = when (selectedTab) {
            1 -> "Discard" to "Keep recording"
            else -> "Start over" to if (selectedTab == 2) "Keep conversation" else "Keep interview"
        }
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            title = { Text(title) },
            text = { Text(message) },
            confirmButton = {
                TextButton(onClick = {
                    showResetDialog = false
                    when (selectedTab) {
                        // The flag is cleared before the action runs; tab 3 has no branch, so
                        // nothing happens for it.
                        0 -> marinaModeViewModel.resetToSetup()
                        1 -> noteTakerViewModel.discard()
                        2 -> translatorViewModel.backToSetup()
                    }
                }) {
                    // The error colour marks the confirm action as destructive.
                    Text(confirmLabel, color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }) {
                    Text(dismissLabel)
                }
            }
        )
    }

    // ── Stop recording confirmation dialog ──
    if (showStopRecordingDialog) {
        // Confirming closes the dialog first and then calls stopRecording on the note taker view
        // model.
        AlertDialog(
            onDismissRequest = { showStopRecordingDialog = false },
            title = { Text("Stop Recording") },
            text = { Text("The report will become available for preview after you stop recording.") },
            confirmButton = {
                TextButton(onClick = {
                    showStopRecordingDialog = false
                    noteTakerViewModel.stopRecording()
                }) {
                    Text("Stop")
                }
            },
            dismissButton = {
                TextButton(onClick = { showStopRecordingDialog = false }) {
                    Text("Cancel")
                }
            }
        )
    }

    // The padding the Scaffold provides is applied to the body Box, so the content stays clear of
    // both bars.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        tabs[selectedTab],
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 18.sp
                    )
                },
                navigationIcon = {
                    if (inSession && selectedTab != 3) {
                        // Tapping the back arrow opens the reset dialog instead of navigating, so
                        // leaving a session always needs confirmation.
                        Surface(
                            onClick = { showResetDialog = true },
                            shape = CircleShape,
                            color = Color.White,
                            shadowElevation = 4.dp,
                            modifier = Modifier
                                .padding(start = 10.dp)
                                .size(40.dp)
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back",
                                modifier = Modifier.padding(10.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                },
                actions = {
                    if (selectedTab == 2 && inSession) {
                        // This pill is shown only during an ACTIVE translator session and holds
                        // the language picker and the report action.
                        Surface(
                            shape = RoundedCornerShape(24.dp),
                            color = Color.White,
                            shadowElevation = 4.dp,
                            modifier = Modifier.padding(end = 8.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                IconButton(onClick = { translatorViewModel.openLanguagePicker() }) {
                                    PillIcon(imageVector = Icons.Filled.Translate, contentDescription = "Language")
                                }
                                // The report action is disabled while any speaker is recording
                                // (recordingSpeaker is not null) or while processing is under way.
                                IconButton(
                                    onClick = { translatorViewModel.prepareReport() },
                                    enabled = translatorUiState.recordingSpeaker == null && !translatorUiState.isProcessing
                                ) {
                                    PillIcon(
                                        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                                        contentDescription = "Report"
                                    )
                                }
                            }
                        }
                    } else if (selectedTab == 1 && inSession) {
                        // In-session Stop button for Note Taker
                        if (noteTakerUiState.phase == RecordingPhase.RECORDING || noteTakerUiState.phase == RecordingPhase.PAUSED) {
                            // This sits inside the tab-1 in-session branch, so a note taker phase
                            // that is neither IDLE, RECORDING nor PAUSED shows no action button at
                            // all.
                            Surface(
                            onClick = { showStopRecordingDialog = true },
                            shape = CircleShape,
                            color = Color.White,
                            shadowElevation = 4.dp,
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .size(40.dp)
                            ) {
                                Icon(Icons.Default.Stop, contentDescription = "Stop Recording", modifier = Modifier.padding(10.dp), tint = Color.Red)
                            }
                        }
                    } else {
                        // This branch is reached for tab 0 in any state, tab 1 when IDLE, tab 2
                        // when not ACTIVE, and tab 3, which is excluded here. On tab 0 the click
                        // calls prepareReport even outside a session; tabs 1 and 2 navigate
                        // straight to the report.
                        if (selectedTab != 3) {
                            // Report button; on the interview tab it asks the view model to prepare the report
                            Surface(
                                onClick = { if(selectedTab == 0) marinaModeViewModel.prepareReport() else onNavigateToReport() },
                                shape = CircleShape,
                                color = Color.White,
                                shadowElevation = 4.dp,
                                modifier = Modifier
                                    .padding(end = 8.dp)
                                    .size(40.dp)
                            ) {
                                Box(
                                    contentAlignment = Alignment.Center,
                                    modifier = Modifier.fillMaxSize()
                                ) {
                                    // During an interview the icon becomes a 22dp forward arrow;
                                    // otherwise it is a 24dp document icon.
                                    Icon(
                                        imageVector = if (selectedTab == 0 && inSession) Icons.AutoMirrored.Filled.ArrowForward else Icons.Outlined.Description,
                                        contentDescription = "Report",
                                        modifier = Modifier.size(if (selectedTab == 0 && inSession) 22.dp else 24.dp),
                                        tint = MaterialTheme.colorScheme.primary
                                    )
                                }
                            }
                        }
                    }
                }
            )
        },
        bottomBar = {
            MarinaBottomBar(selectedTab) { selectedTab = it }
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // Only the selected mode is composed, but each mode's state lives in its
            // caller-supplied view model, so it does not depend on which tab composable is on
            // screen.
            when (selectedTab) {
                0 -> MarinaMode(viewModel = marinaModeViewModel, onNavigateToReport = onNavigateToReport)
                1 -> NoteTakerMode(viewModel = noteTakerViewModel, onNavigateToReport = onNavigateToReport)
                2 -> TranslatorMode(viewModel = translatorViewModel, onNavigateToReport = onNavigateToReport)
                // The profile tab gets onLogout, while the three modes each get
                // onNavigateToReport.
                3 -> ProfileTabContent(viewModel = profileViewModel, onLogout = onLogout)
            }
        }
    }
}
