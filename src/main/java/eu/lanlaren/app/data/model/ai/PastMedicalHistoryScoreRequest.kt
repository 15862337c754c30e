/*
 * Serializable payload of past medical history text plus an optional chief complaint and pathway,
 * both null by default.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class PastMedicalHistoryScoreRequest(
    val pastMedicalHistory: String,
    val chiefComplaint: String? = null,
    val pathway: String? = null
)
