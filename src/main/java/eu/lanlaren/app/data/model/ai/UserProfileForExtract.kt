package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

/**
 * The vessel and contact details sent with an extraction so the AI can fill them in; property
 * names are the JSON keys.
 */
@Serializable
data class UserProfileForExtract(
    val shipName: String? = null,
    val callSign: String? = null,
    val satellitePhone: String? = null,
    val company: String? = null,
    val email: String? = null,
)
