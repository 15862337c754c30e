package eu.lanlaren.app.data.remote

import eu.lanlaren.app.data.model.auth.DeleteAccountRequest
import eu.lanlaren.app.data.model.auth.LoginRequest
import eu.lanlaren.app.data.model.auth.MessageResponse
import eu.lanlaren.app.data.model.auth.RegisterRequest
import eu.lanlaren.app.data.model.auth.TokenResponse
import eu.lanlaren.app.data.model.auth.UpdateProfileRequest
import eu.lanlaren.app.data.model.auth.UserProfile
import eu.lanlaren.app.data.model.auth.VerifyEmailRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST

/**
 * Account calls. Like [AiApi], every call returns Response so HTTP error statuses arrive as
 * values; the ones after login carry the bearer token that [ApiClient] adds.
 */
interface AuthApi {

    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<MessageResponse>

    @POST("auth/verify-email")
    suspend fun verifyEmail(@Body request: VerifyEmailRequest): Response<MessageResponse>

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<TokenResponse>

    @GET("auth/me")
    suspend fun getMe(): Response<UserProfile>

    @PATCH("auth/me")
    suspend fun updateMe(@Body request: UpdateProfileRequest): Response<UserProfile>

    /** A POST, because Retrofit's DELETE takes no body and the password must travel in one. */
    @POST("auth/delete-account")
    suspend fun deleteAccount(@Body request: DeleteAccountRequest): Response<MessageResponse>
}
