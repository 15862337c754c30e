/*
 * Serializable wrapper that encodes a list of ChatMessage values under the single key
 * conversation.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class SummarizeRequest(val conversation: List<ChatMessage>)
