package eu.lanlaren.app.ui.auth

/**
 * Screen state for the registration form.
 */
data class RegisterUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)
