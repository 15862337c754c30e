/*
 * Serializable payload holding a problem description, optionally with chief complaint and pathway.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class ProblemScoreRequest(
    val problemDescription: String,
    val chiefComplaint: String? = null,
    val pathway: String? = null,
)
