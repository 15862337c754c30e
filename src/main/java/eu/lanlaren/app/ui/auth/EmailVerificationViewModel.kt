/*
 * Verifies the e-mailed code, then refreshes the session, signing in with a held password when one
 * exists and otherwise reading the current profile. The screen reads uiState for the spinner and
 * error, and routes on the Boolean that verified emits once a profile is back.
 */
package eu.lanlaren.app.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import eu.lanlaren.app.data.repository.AuthRepository
import eu.lanlaren.app.util.Result
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Screen state for the verification code form. */
data class EmailVerificationUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)

class EmailVerificationViewModel(private val authRepository: AuthRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(EmailVerificationUiState())
    val uiState: StateFlow<EmailVerificationUiState> = _uiState

    /** Emits whether the account is active, once the code is accepted and the user is signed in. */
    private val _verified = MutableSharedFlow<Boolean>()
    val verified: SharedFlow<Boolean> = _verified

    fun verify(email: String, code: String) {
        viewModelScope.launch {
            // A fresh state both shows the spinner and clears any earlier error.
            _uiState.value = EmailVerificationUiState(isLoading = true)
            // The server gets only the trimmed code; the e-mail is used later, for signing in.
            val verifyResult = authRepository.verifyEmail(code.trim())
            if (verifyResult is Result.Error) {
                _uiState.value = EmailVerificationUiState(errorMessage = verifyResult.message)
                return@launch
            }
            // With no password pending (the waiting room's route, or a restarted process) the
            // current session is asked instead of signing in again.
            val password = PendingVerificationCredentials.password
            // Both paths end in getMe, which caches the new profile, so the cached emailVerified
            // flag is current for later start-up checks.
            val result = if (password != null) authRepository.login(email, password) else authRepository.getMe()
            when (result) {
                is Result.Success -> {
                    // The held password is cleared only after a successful sign-in, so a failed
                    // attempt can be retried with it.
                    PendingVerificationCredentials.password = null
                    _uiState.value = EmailVerificationUiState()
                    // The emit comes after the state reset, so the form is idle when the screen
                    // navigates.
                    _verified.emit(result.data.isActive)
                }
                is Result.Error -> _uiState.value = EmailVerificationUiState(errorMessage = result.message)
                Result.Loading -> Unit
            }
        }
    }

    companion object {
        /**
         * The requested class is not checked; the cast assumes the caller asks for this model.
         */
        fun factory(authRepository: AuthRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                EmailVerificationViewModel(authRepository) as T
        }
    }
}
