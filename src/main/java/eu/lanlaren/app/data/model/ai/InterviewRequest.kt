package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The opt-in is needed because EncodeDefault is experimental; either language falls back to "en"
 * when the caller leaves it unset.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class InterviewRequest(
    // Left out of the encoded output while null.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val message: String? = null,
    val state: JsonObject? = null,
    val patientLanguage: String = "en",
    val medicalOfficerLanguage: String = "en",
    // Left out of the encoded output while false.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val skipStage: Boolean = false,
)
