package eu.lanlaren.app.data.repository

import eu.lanlaren.app.data.local.DraftStore
import eu.lanlaren.app.data.model.auth.DeleteAccountRequest
import eu.lanlaren.app.data.model.auth.LoginRequest
import eu.lanlaren.app.data.model.auth.MessageResponse
import eu.lanlaren.app.data.model.auth.RegisterRequest
import eu.lanlaren.app.data.model.auth.UpdateProfileRequest
import eu.lanlaren.app.data.model.auth.UserProfile
import eu.lanlaren.app.data.model.auth.VerifyEmailRequest
import eu.lanlaren.app.data.remote.AuthApi
import eu.lanlaren.app.util.Result
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The session: the bearer token and the last profile the server sent, both kept in [DraftStore]'s
 * encrypted store. The start-up checks read them without a network call.
 */
class AuthRepository(private val api: AuthApi, private val store: DraftStore) {

    private val _languageChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits when a newly cached profile's language differs from the one cached before it. */
    val languageChanged: Flow<Unit> = _languageChanged

    fun isLoggedIn(): Boolean = store.loadToken() != null

    fun isEmailVerified(): Boolean = store.loadProfile()?.emailVerified == true

    fun isActive(): Boolean = store.loadProfile()?.isActive == true

    fun cachedProfile(): UserProfile? = store.loadProfile()

    /**
     * Stores the token, then fetches and caches the profile, which tells verified and active. An
     * earlier token is dropped first, so a wrong password is not taken for an expired session.
     */
    suspend fun login(email: String, password: String): Result<UserProfile> {
        store.clearToken()
        return when (val r = apiCall { api.login(LoginRequest(email, password)) }) {
            is Result.Success -> {
                store.saveToken(r.data.accessToken)
                getMe()
            }
            is Result.Error -> r
            Result.Loading -> Result.Loading
        }
    }

    suspend fun register(
        firstName: String,
        lastName: String,
        email: String,
        password: String,
    ): Result<MessageResponse> = apiCall { api.register(RegisterRequest(firstName, lastName, email, password)) }

    /** [token] is the code e-mailed at registration. */
    suspend fun verifyEmail(token: String): Result<MessageResponse> =
        apiCall { api.verifyEmail(VerifyEmailRequest(token)) }

    suspend fun getMe(): Result<UserProfile> = apiCall { api.getMe() }.also(::cache)

    suspend fun updateMe(request: UpdateProfileRequest): Result<UserProfile> =
        apiCall { api.updateMe(request) }.also(::cache)

    /** Local only: forgets the token and the cached profile. */
    suspend fun logout() {
        store.clearToken()
        store.clearProfile()
    }

    /** On success the session is cleared as on logout. */
    suspend fun deleteAccount(password: String): Result<MessageResponse> =
        apiCall { api.deleteAccount(DeleteAccountRequest(password)) }.also { if (it is Result.Success) logout() }

    private fun cache(result: Result<UserProfile>) {
        if (result !is Result.Success) return
        val previous = store.loadProfile()
        store.saveProfile(result.data)
        if (previous != null && previous.language != result.data.language) _languageChanged.tryEmit(Unit)
    }
}
