package eu.lanlaren.app.ui.dashboard.notetaker

import eu.lanlaren.app.data.model.ai.MedicalSummary

/**
 * Immutable snapshot of the note-taker screen. Defaults describe an idle, online session with no
 * summary, so a fresh instance needs no arguments.
 */
data class NoteTakerUiState(
    val phase: RecordingPhase = RecordingPhase.IDLE,
    val elapsedSeconds: Int = 0,
    val amplitudes: List<Float> = emptyList(),
    val liveSummary: MedicalSummary? = null,
    val isRefreshing: Boolean = false,
    val isLocating: Boolean = false,
    val errorMessage: String? = null,
    /** How many recorded segments are still pending. */
    val pendingSegmentCount: Int = 0,
    /** Network connectivity, assumed online until told otherwise. */
    val isOnline: Boolean = true,
    /** True when finishing the session failed. */
    val finishFailed: Boolean = false,
    /** True when the session was recovered after a restart. */
    val recoveredAfterRestart: Boolean = false
)
