/*
 * Holds the Marina mode screen state as one immutable value, covering phase, recording,
 * transcription, error, stage, language and text-to-speech status.
 */
package eu.lanlaren.app.ui.dashboard.marina

import eu.lanlaren.app.ui.common.Language
import eu.lanlaren.app.ui.common.SUPPORTED_LANGUAGES

/**
 * Both language defaults search SUPPORTED_LANGUAGES for code "en", so building this without
 * explicit languages throws NoSuchElementException if that entry is absent.
 */
data class MarinaModeUiState(
    val phase: MarinaPhase = MarinaPhase.SETUP,
    val isLoading: Boolean = false,
    val isRecording: Boolean = false,
    val isTranscribing: Boolean = false,
    val errorMessage: String? = null,
    val currentStage: Int = 1,
    val isDone: Boolean = false,
    val patientLanguage: Language = SUPPORTED_LANGUAGES.first { it.code == "en" },
    val officerLanguage: Language = SUPPORTED_LANGUAGES.first { it.code == "en" },
    val speakingMessageId: Long? = null,
    val ttsLoading: Boolean = false
)
