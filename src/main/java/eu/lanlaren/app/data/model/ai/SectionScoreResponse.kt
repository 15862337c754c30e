/*
 * Serializable section-score payload; only scorable is required, and absent score, suggestion or
 * videoUrl fields decode as null.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class SectionScoreResponse(
    val scorable: Boolean,
    val score: Double? = null,
    val suggestion: String? = null,
    val videoUrl: String? = null
)
