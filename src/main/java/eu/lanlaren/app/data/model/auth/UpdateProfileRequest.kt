/*
 * Builds a partial profile-update body for kotlinx.serialization. Each field defaults to null, and
 * EncodeDefault NEVER omits any field still equal to its default, so only the fields a caller sets
 * reach the JSON.
 */
package eu.lanlaren.app.data.model.auth

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Example: UpdateProfileRequest(shipName = "X") encodes to {"ship_name":"X"}. An explicit null
 * equals the default, so it is omitted too. company and language keep their property names as
 * keys.
 */
@Serializable
data class UpdateProfileRequest(
    @SerialName("first_name")         @EncodeDefault(EncodeDefault.Mode.NEVER) val firstName: String? = null,
    @SerialName("last_name")          @EncodeDefault(EncodeDefault.Mode.NEVER) val lastName: String? = null,
    @SerialName("ship_name")          @EncodeDefault(EncodeDefault.Mode.NEVER) val shipName: String? = null,
    @SerialName("call_sign")          @EncodeDefault(EncodeDefault.Mode.NEVER) val callSign: String? = null,
    @SerialName("satellite_phone")    @EncodeDefault(EncodeDefault.Mode.NEVER) val satellitePhone: String? = null,
    @SerialName("medicine_chest")     @EncodeDefault(EncodeDefault.Mode.NEVER) val medicineChest: String? = null,
    @SerialName("cruise_speed_knots") @EncodeDefault(EncodeDefault.Mode.NEVER) val cruiseSpeedKnots: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val company: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val language: String? = null
)
