package eu.lanlaren.app.data.model.auth

import kotlinx.serialization.Serializable

/**
 * The password confirms the deletion.
 */
@Serializable
data class DeleteAccountRequest(val password: String)
