/*
 * Holds the profile screen state and runs account actions against AuthRepository inside
 * viewModelScope. Each action sets a busy flag on the single ProfileUiState flow, awaits the
 * repository Result, then clears the flag and stores either the new data or the error message.
 * One-off outcomes (saved, logged out, deleted) go out on separate shared flows with no replay, so
 * only collectors active at emission see them. Loading starts as soon as the view model is built.
 */
package eu.lanlaren.app.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import eu.lanlaren.app.data.model.auth.UpdateProfileRequest
import eu.lanlaren.app.data.repository.AuthRepository
import eu.lanlaren.app.util.Result
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(private val authRepository: AuthRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState

    private val _logoutEvent = MutableSharedFlow<Unit>()
    val logoutEvent: SharedFlow<Unit> = _logoutEvent

    private val _savedEvent = MutableSharedFlow<Unit>()
    val savedEvent: SharedFlow<Unit> = _savedEvent

    private val _deletedEvent = MutableSharedFlow<Unit>()
    val deletedEvent: SharedFlow<Unit> = _deletedEvent

    init {
        loadProfile()
    }

    fun loadProfile() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            // Both branches build a fresh ProfileUiState rather than copying, so isLoading and
            // every other field take their constructor defaults, and an error drops any profile
            // shown before.
            when (val result = authRepository.getMe()) {
                is Result.Success -> _uiState.value = ProfileUiState(profile = result.data)
                is Result.Error -> _uiState.value = ProfileUiState(
                    errorMessage = result.message,
                )
                // A Loading result leaves isLoading as set above.
                Result.Loading -> Unit
            }
        }
    }

    fun saveProfile(request: UpdateProfileRequest) {
        viewModelScope.launch {
            // The old errorMessage is cleared first so a stale error is not shown during or after
            // a successful save.
            _uiState.value = _uiState.value.copy(isSaving = true, errorMessage = null)
            when (val result = authRepository.updateMe(request)) {
                is Result.Success -> {
                    _uiState.value = _uiState.value.copy(
                        isSaving = false,
                        profile = result.data,
                    )
                    // The event is emitted after the state update, so a collector reacting to it
                    // already sees the saved profile.
                    _savedEvent.emit(Unit)
                }
                is Result.Error -> _uiState.value = _uiState.value.copy(
                    isSaving = false,
                    errorMessage = result.message,
                )
                Result.Loading -> Unit
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            authRepository.logout()
            // Emitted once logout returns; its result is not inspected.
            _logoutEvent.emit(Unit)
        }
    }

    /**
     * Deletes the account with the given [password] and emits [deletedEvent]
     * once the repository reports success.
     */
    fun deleteAccount(password: String) {
        viewModelScope.launch {
            // Only deleteError is reset here, leaving errorMessage untouched.
            _uiState.value = _uiState.value.copy(isDeleting = true, deleteError = null)
            when (val result = authRepository.deleteAccount(password)) {
                is Result.Success -> {
                    _uiState.value = _uiState.value.copy(isDeleting = false)
                    _deletedEvent.emit(Unit)
                }
                is Result.Error -> _uiState.value = _uiState.value.copy(
                    isDeleting = false,
                    deleteError = result.message,
                )
                // A Loading result leaves isDeleting true.
                Result.Loading -> Unit
            }
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    fun clearDeleteError() {
        _uiState.value = _uiState.value.copy(deleteError = null)
    }

    companion object {
        /**
         * create ignores modelClass and always builds a ProfileViewModel, cast unchecked to the
         * requested type.
         */
        fun factory(authRepository: AuthRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    ProfileViewModel(authRepository) as T
            }
    }
}
