/*
 * Serializable reply with the revised text, a changed flag and an optional chiefComplaint.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class ReviseFieldResponse(
    val revisedText: String,
    val changed: Boolean,
    val chiefComplaint: String? = null,
)
