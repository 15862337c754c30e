/*
 * Validates a sign-up form, creates the account through AuthRepository, and reports progress and
 * errors through a state flow while signalling navigation through a one-shot shared flow.
 * Validation failures set an error synchronously and never reach the repository. After a
 * successful sign-up the password is kept in PendingVerificationCredentials. If any optional
 * vessel field is filled, the view model also logs in and sends those fields as a profile update
 * before emitting the trimmed e-mail, and the results of that login and update are ignored.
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

class RegisterViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {

    /**
     * Each change replaces the whole RegisterUiState, so setting an error also clears isLoading,
     * and starting a load drops any earlier error.
     */
    private val _uiState = MutableStateFlow(RegisterUiState())
    val uiState: StateFlow<RegisterUiState> = _uiState

    /** Emits the trimmed e-mail address after a successful sign-up */
    private val _navEvent = MutableSharedFlow<String>()
    /**
     * With no replay or buffer, an event emitted while nothing collects is dropped, and emit
     * suspends until every active collector has received it.
     */
    val navEvent: SharedFlow<String> = _navEvent

    fun register(
        firstName:       String,
        lastName:        String,
        email:           String,
        password:        String,
        confirmPassword: String,
        // Optional vessel fields — default empty
        shipName:        String = "",
        callSign:        String = "",
        satellitePhone:  String = "",
        medicineChest:   String = "",
        cruiseSpeed:     String = "",
        company:         String = "",
    ) {
        // Checks stop at the first failure, and only the password, not its confirmation, is
        // checked for blankness, because a mismatch catches a blank confirmation. For example,
        // "abc" typed twice passes the mismatch check and fails the length check.
        if (firstName.isBlank() || lastName.isBlank() || email.isBlank() || password.isBlank()) {
            _uiState.value = RegisterUiState(errorMessage = "All fields are required")
            return
        }
        if (password != confirmPassword) {
            _uiState.value = RegisterUiState(errorMessage = "Passwords do not match")
            return
        }
        if (password.length < 8) {
            _uiState.value = RegisterUiState(errorMessage = "Password must be at least 8 characters")
            return
        }

        // Loading is shown only after validation passes.
        viewModelScope.launch {
            _uiState.value = RegisterUiState(isLoading = true)

            // Step 1 — create the account
            val registerResult = authRepository.register(
                firstName = firstName.trim(),
                lastName  = lastName.trim(),
                email     = email.trim(),
                password  = password,
            )

            // On success the state is left loading, because the screen is expected to leave
            // through navEvent.
            when (registerResult) {
                is Result.Success -> {
                    // Keep the password for the e-mail verification step.
                    PendingVerificationCredentials.password = password

                    // Step 2 — optional vessel fields collected on this screen
                    val vessel = buildVesselUpdate(
                        shipName        = shipName,
                        callSign        = callSign,
                        satellitePhone  = satellitePhone,
                        medicineChest   = medicineChest,
                        cruiseSpeed     = cruiseSpeed,
                        company         = company,
                    )
                    // Best effort: log in, then update vessel fields.
                    // If the login fails the vessel update is skipped silently.
                    if (vessel != null) {
                        // The same trimmed e-mail and untrimmed password that created the account
                        // are used, so a login failure here is not caused by a mismatch between
                        // register and login inputs.
                        val loginResult = authRepository.login(email.trim(), password)
                        if (loginResult is Result.Success) {
                            authRepository.updateMe(vessel)
                        }
                        // No error shown — the account was created
                    }
                    // Navigate on regardless of the vessel update
                    _navEvent.emit(email.trim())
                }
                is Result.Error -> {
                    _uiState.value = RegisterUiState(errorMessage = registerResult.message)
                }
                // Register is not expected to return Loading, but if it does, isLoading stays true
                // and nothing is emitted.
                Result.Loading -> Unit
            }
        }
    }

    private fun buildVesselUpdate(
        shipName: String,
        callSign: String,
        satellitePhone: String,
        medicineChest: String,
        cruiseSpeed: String,
        company: String,
    ): UpdateProfileRequest? {
        // Whitespace-only input becomes null, so "  " is dropped and " Aurora " is sent as
        // "Aurora".
        fun norm(value: String): String? = value.trim().ifBlank { null }

        val shipNameValue = norm(shipName)
        val callSignValue = norm(callSign)
        val satellitePhoneValue = norm(satellitePhone)
        val medicineChestValue = norm(medicineChest)
        // Text that is not a whole number, such as "12.5" or "fast", becomes null and is silently
        // dropped.
        val cruiseSpeedValue = norm(cruiseSpeed)?.toIntOrNull()
        val companyValue = norm(company)

        if (
            shipNameValue == null &&
            callSignValue == null &&
            satellitePhoneValue == null &&
            medicineChestValue == null &&
            cruiseSpeedValue == null &&
            companyValue == null
        ) {
            // Null tells register to skip both the login and the profile update.
            return null
        }

        return UpdateProfileRequest(
            shipName = shipNameValue,
            callSign = callSignValue,
            satellitePhone = satellitePhoneValue,
            medicineChest = medicineChestValue,
            cruiseSpeedKnots = cruiseSpeedValue,
            company = companyValue,
        )
    }

    /**
     * copy keeps the current isLoading value and clears only the message.
     */
    fun clearError() { _uiState.value = _uiState.value.copy(errorMessage = null) }

    companion object {
        /**
         * Ignores modelClass and always builds a RegisterViewModel, so the unchecked cast only
         * holds when this factory is asked for that class.
         */
        fun factory(authRepository: AuthRepository) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                RegisterViewModel(authRepository) as T
        }
    }
}
