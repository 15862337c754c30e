/*
 * Wraps one required MedicalSummary so it decodes as a serialized response.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class ExtractResponse(val summary: MedicalSummary)
