package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

/**
 * Only associatedSymptoms is required; chiefComplaint and pathway default to null.
 */
@Serializable
data class AssociatedSymptomsScoreRequest(
    val associatedSymptoms: String,
    val chiefComplaint: String? = null,
    val pathway: String? = null,
)
