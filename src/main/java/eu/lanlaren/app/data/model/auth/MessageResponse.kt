package eu.lanlaren.app.data.model.auth

import kotlinx.serialization.Serializable

/**
 * A reply that carries only a human-readable message.
 */
@Serializable
data class MessageResponse(val message: String)
