package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

/**
 * All allergies travel together as one string, like the medications.
 */
@Serializable
data class AllergyScoreRequest(val allergies: String)
