/*
 * Serializable wrapper holding one required summary string, so input without that key fails to
 * decode.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class SummarizeResponse(val summary: String)
