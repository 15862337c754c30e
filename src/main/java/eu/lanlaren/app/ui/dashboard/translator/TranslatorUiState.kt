/*
 * Holds the translator screen's state as one immutable value, starting in the SETUP phase with
 * both patient and officer languages set to the supported language whose code is "en"; first
 * throws if no such entry exists.
 */
package eu.lanlaren.app.ui.dashboard.translator

import eu.lanlaren.app.ui.common.Language
import eu.lanlaren.app.ui.common.SUPPORTED_LANGUAGES

/**
 * Change state through copy() so that fields you leave out keep their current values.
 */
data class TranslatorUiState(
    val phase: TranslatorPhase              = TranslatorPhase.SETUP,
    val patientLanguage: Language           = SUPPORTED_LANGUAGES.first { it.code == "en" },
    val officerLanguage: Language           = SUPPORTED_LANGUAGES.first { it.code == "en" },
    val recordingSpeaker: Speaker?          = null,
    val isProcessing: Boolean               = false,
    val reportPrepared: Boolean             = false,
    val errorMessage: String?               = null,
    val speakingMessageId: Long?            = null,
    val ttsLoading: Boolean                 = false,
    val showLanguagePicker: Boolean         = false
)
