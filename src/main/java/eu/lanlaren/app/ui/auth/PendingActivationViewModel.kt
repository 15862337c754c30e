/*
 * Fetches the signed-in user's profile when created and keeps a screen state with name, email,
 * loading and checking flags and an error message. When a fetch shows the account is active,
 * routeOnward emits a one-off navigation event: to the dashboard if the email is verified,
 * otherwise to email verification. recheck repeats the fetch on demand and reports an inactive
 * account or a failed fetch. signOut logs out, then emits a login event.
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

class PendingActivationViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(PendingActivationUiState())
    val uiState: StateFlow<PendingActivationUiState> = _uiState

    /**
     * Has no replay or buffer, so an event emitted while no collector is subscribed is dropped.
     */
    private val _navEvent = MutableSharedFlow<PendingActivationNavEvent>()
    val navEvent: SharedFlow<PendingActivationNavEvent> = _navEvent

    /**
     * Runs once per instance, and the fetched state is kept across configuration changes.
     */
    init { load() }

    private fun load() {
        viewModelScope.launch {
            when (val result = authRepository.getMe()) {
                is Result.Success -> {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        firstName = result.data.firstName,
                        email = result.data.email
                    )
                    if (result.data.isActive) routeOnward(result.data)
                }
                is Result.Error -> _uiState.value = _uiState.value.copy(isLoading = false)
                Result.Loading -> Unit
            }
        }
    }

    fun recheck() {
        viewModelScope.launch {
            // Clears any earlier message so a stale error isn't shown during the check.
            _uiState.value = _uiState.value.copy(isChecking = true, errorMessage = null)
            when (val result = authRepository.getMe()) {
                is Result.Success -> {
                    _uiState.value = _uiState.value.copy(
                        isChecking = false,
                        firstName = result.data.firstName,
                        email = result.data.email
                    )
                    // The profile fields are updated first, so the message appears beside fresh
                    // data.
                    if (!result.data.isActive) {
                        _uiState.value = _uiState.value.copy(
                            errorMessage = "Your account isn't activated yet. Please try again after contacting us."
                        )
                    } else {
                        routeOnward(result.data)
                    }
                }
                is Result.Error -> _uiState.value = _uiState.value.copy(
                    isChecking = false,
                    errorMessage = result.message
                )
                Result.Loading -> Unit
            }
        }
    }

    /**
     * Emits one event per call, chosen only by emailVerified.
     */
    private suspend fun routeOnward(user: UserProfile) {
        if (user.emailVerified) {
            _navEvent.emit(PendingActivationNavEvent.GoToDashboard)
        } else {
            _navEvent.emit(PendingActivationNavEvent.GoToEmailVerification(user.email))
        }
    }

    fun signOut() {
        viewModelScope.launch {
            // GoToLogin is emitted only after logout returns, whatever its result.
            authRepository.logout()
            _navEvent.emit(PendingActivationNavEvent.GoToLogin)
        }
    }

    companion object {
        /**
         * Builds a new instance with the captured repository for any requested class.
         */
        fun factory(authRepository: AuthRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PendingActivationViewModel(authRepository) as T
        }
    }
}
