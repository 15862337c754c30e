/*
 * Serializable request to revise one field's text by an instruction; the other optional fields
 * default to null.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class ReviseFieldRequest(
    val field: String,
    val currentText: String,
    val instruction: String,
    val suggestion: String? = null,
    val suggestionShown: String? = null,
    val chiefComplaint: String? = null,
    val pathway: String? = null,
)
