package eu.lanlaren.app.data.model.auth

import kotlinx.serialization.Serializable

/**
 * Credentials for `auth/login`.
 */
@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
)
