package eu.lanlaren.app.data.model.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The signed-in user's account, as `auth/me` returns it; snake_case keys like
 * [UpdateProfileRequest]. [isActive] and [emailVerified] gate the waiting room and verification.
 */
@Serializable
data class UserProfile(
    @SerialName("first_name") val firstName: String,
    @SerialName("last_name") val lastName: String,
    val email: String,
    @SerialName("ship_name") val shipName: String? = null,
    @SerialName("call_sign") val callSign: String? = null,
    @SerialName("satellite_phone") val satellitePhone: String? = null,
    @SerialName("medicine_chest") val medicineChest: String? = null,
    val company: String? = null,
    @SerialName("cruise_speed_knots") val cruiseSpeedKnots: Int? = null,
    val language: String = "en",
    @SerialName("is_active") val isActive: Boolean = false,
    @SerialName("email_verified") val emailVerified: Boolean = false,
)
