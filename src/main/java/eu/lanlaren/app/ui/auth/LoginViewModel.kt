/*
 * Runs the sign-in request and turns its result into form state or a one-off profile event. For an
 * unverified account it also parks the password in PendingVerificationCredentials, which the
 * verification model reads to sign in again.
 */
package eu.lanlaren.app.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import eu.lanlaren.app.data.model.auth.UserProfile
import eu.lanlaren.app.data.repository.AuthRepository
import eu.lanlaren.app.util.Result
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Screen state for the sign-in form. */
data class LoginUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)

class LoginViewModel(private val authRepository: AuthRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState

    /** Emits the signed-in profile; the screen routes on its emailVerified and isActive flags. */
    private val _signedIn = MutableSharedFlow<UserProfile>()
    val signedIn: SharedFlow<UserProfile> = _signedIn

    fun login(email: String, password: String) {
        viewModelScope.launch {
            // Replacing the whole state also clears any earlier error message.
            _uiState.value = LoginUiState(isLoading = true)
            // Only the e-mail is trimmed; the password is sent exactly as typed.
            when (val result = authRepository.login(email.trim(), password)) {
                is Result.Success -> {
                    // State is reset before the emit, so the spinner is gone when the screen
                    // navigates.
                    _uiState.value = LoginUiState()
                    // Verification signs in again afterwards, so it needs the password.
                    if (!result.data.emailVerified) PendingVerificationCredentials.password = password
                    _signedIn.emit(result.data)
                }
                is Result.Error -> _uiState.value = LoginUiState(errorMessage = result.message)
                // A Loading result changes nothing, so the state stays as set above.
                Result.Loading -> Unit
            }
        }
    }

    companion object {
        /**
         * Same unchecked factory as the verification model: the requested class is ignored.
         */
        fun factory(authRepository: AuthRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                LoginViewModel(authRepository) as T
        }
    }
}
