/*
 * Serializable request body holding a single token string for email verification.
 */
package eu.lanlaren.app.data.model.auth

import kotlinx.serialization.Serializable

@Serializable
data class VerifyEmailRequest(
    val token: String,
)
