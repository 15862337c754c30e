/*
 * Serializable holder for a single translation string; its serialized field name is translation.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class TranslateResponse(
    val translation: String
)
