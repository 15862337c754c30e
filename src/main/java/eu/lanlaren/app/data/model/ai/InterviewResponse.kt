package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Response from an interview call.
 *
 * Always carries { state, reply, done }; [report] is optional.
 *
 * `state` is kept as a raw [JsonObject].
 */
@Serializable
data class InterviewResponse(
    val state: JsonObject,
    val reply: String,
    val done: Boolean,
    val report: String? = null
)
