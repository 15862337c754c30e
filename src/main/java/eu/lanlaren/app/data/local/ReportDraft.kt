package eu.lanlaren.app.data.local

import eu.lanlaren.app.data.model.ai.ChatMessage
import eu.lanlaren.app.data.model.ai.MedicalSummary
import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of a session identified by [sessionId]: its optional
 * [MedicalSummary], conversation, transcript, languages and pending segment paths.
 */
@Serializable
data class ReportDraft(
    val schemaVersion: Int = CURRENT_SCHEMA,
    val sessionId: String,
    val savedAtMs: Long,
    val summary: MedicalSummary? = null,
    val conversation: List<ChatMessage> = emptyList(),
    val transcript: String = "",
    val patientLanguage: String = "en",
    val officerLanguage: String = "en",
    val pendingSegmentPaths: List<String> = emptyList(),
) {
    companion object {
        /**
         * Default for schemaVersion: a new draft built without one gets this value, and so does a
         * decoded draft whose data lacks the field.
         */
        const val CURRENT_SCHEMA = 1
    }
}
