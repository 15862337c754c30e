/*
 * Holds one chat turn as a serializable pair of role and content strings.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val role: String,
    val content: String
)
