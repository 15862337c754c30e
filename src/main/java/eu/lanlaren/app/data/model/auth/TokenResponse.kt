package eu.lanlaren.app.data.model.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The bearer token `auth/login` hands out; sent back on every later call.
 */
@Serializable
data class TokenResponse(
    @SerialName("access_token") val accessToken: String,
)
