/*
 * Immutable snapshot of the report stage with an optional summary, cruise speed, error and email
 * messages, and draft; every field defaults to idle or null.
 */
package eu.lanlaren.app.ui.report

import eu.lanlaren.app.data.local.ReportDraft
import eu.lanlaren.app.data.model.ai.MedicalSummary

data class ReportUiState(
    val status: ReportStatus = ReportStatus.IDLE,
    val summary: MedicalSummary? = null,
    val cruiseSpeedKnots: Int? = null,
    val errorMessage: String? = null,
    val emailSuccessMessage: String? = null,
    val resumableDraft: ReportDraft? = null,
)
