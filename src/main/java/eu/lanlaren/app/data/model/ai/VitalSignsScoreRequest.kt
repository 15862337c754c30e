/*
 * Groups vital-sign readings, all kept as optional strings, into one serializable request.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a request can be built with any subset of readings.
 */
@Serializable
data class VitalSignsScoreRequest(
    val temperatureCelsius: String? = null,
    val respiratoryRate: String? = null,
    val pulse: String? = null,
    val systolic: String? = null,
    val spo2: String? = null,
    val avpu: String? = null,
)
