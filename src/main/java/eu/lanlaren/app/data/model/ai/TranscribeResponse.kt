/*
 * Serializable holder for a single transcription string; its serialized field name is
 * transcription.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class TranscribeResponse(
    val transcription: String
)
