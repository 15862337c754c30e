/*
 * Carries a conversation as a serializable list of ChatMessage; mewsScore and userProfile default
 * to null, so they may be omitted when constructing or decoding.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class ExtractRequest(
    val conversation: List<ChatMessage>,
    val mewsScore: Int? = null,
    val userProfile: UserProfileForExtract? = null
)
