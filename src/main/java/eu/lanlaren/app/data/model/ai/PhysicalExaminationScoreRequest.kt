/*
 * Serializable payload of examination documentation plus optional pathway, chief complaint,
 * gender, age and case summary, each null by default.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class PhysicalExaminationScoreRequest(
    val documentation: String,
    val pathway: String? = null,
    val chiefComplaint: String? = null,
    val gender: String? = null,
    val age: Int? = null,
    val caseSummary: String? = null
)
