package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

/**
 * Text to read aloud and its language code; the reply is WAV audio.
 */
@Serializable
data class TtsRequest(
    val text: String,
    val language: String,
)
