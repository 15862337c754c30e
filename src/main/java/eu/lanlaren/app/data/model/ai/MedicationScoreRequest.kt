/*
 * Serializable request body holding medications as one required string.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class MedicationScoreRequest(val medications: String)
