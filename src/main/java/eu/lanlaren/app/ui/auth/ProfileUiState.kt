/*
 * Immutable profile screen state: the loaded profile, load, save and delete flags, and their error
 * texts.
 */
package eu.lanlaren.app.ui.auth

import eu.lanlaren.app.data.model.auth.UserProfile

data class ProfileUiState(
    val profile: UserProfile? = null,
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val errorMessage: String? = null,
    val isDeleting: Boolean = false,
    val deleteError: String? = null,
)
