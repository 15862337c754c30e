package eu.lanlaren.app.ui.report

import eu.lanlaren.app.data.model.ai.VitalsValues

/**
 * Snapshot of the current report text and vitals together with the AI
 * suggestion shown during voice review.
 */
data class VoiceEditContext(
    val currentText: String = "",
    val currentVitals: VitalsValues = VitalsValues(),
    /** The AI's suggestion text the user heard in the review banner. */
    val suggestion: String? = null,
    val suggestionShown: String? = null,
    val chiefComplaint: String? = null,
)
