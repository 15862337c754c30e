package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

/**
 * Request body for revising vitals.
 *
 * Sends the CURRENT vitals form values plus a free-text
 * [instruction] describing the revision.
 *
 * [suggestion] / [suggestionShown] optionally carry a suggestion's id
 * and its shown string. Both nullable and absent by default.
 */
@Serializable
data class ReviseVitalsRequest(
    val current: VitalsValues,
    val instruction: String,
    val suggestion: String? = null,
    val suggestionShown: String? = null
)
