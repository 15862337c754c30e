package eu.lanlaren.app.ui.auth

/**
 * Screen state for the waiting room. isLoading starts true because the model loads the profile
 * as soon as it is created.
 */
data class PendingActivationUiState(
    val isLoading: Boolean = true,
    val isChecking: Boolean = false,
    val firstName: String = "",
    val email: String = "",
    val errorMessage: String? = null,
)
