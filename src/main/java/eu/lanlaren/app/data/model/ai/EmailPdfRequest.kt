/*
 * Bundles a MedicalSummary with a template string into one serializable payload.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class EmailPdfRequest(
    val summary: MedicalSummary,
    val template: String
)
