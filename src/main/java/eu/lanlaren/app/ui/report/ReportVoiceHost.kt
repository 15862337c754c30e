package eu.lanlaren.app.ui.report

import eu.lanlaren.app.data.model.ai.MedicalSummary

/**
 * Callbacks for voice editing: read the current summary, write an updated summary back,
 * and build a controller for a target.
 */
internal class ReportVoiceHost(
    val summary: () -> MedicalSummary?,
    val onSummaryChange: (MedicalSummary) -> Unit,
    val newController: (VoiceEditController.Target) -> VoiceEditController,
)
