/*
 * Serializable bundle of text plus fromLang and toLang strings, serialized under these same
 * property names.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class TranslateRequest(
    val text: String,
    val fromLang: String,
    val toLang: String
)
