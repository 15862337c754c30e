/*
 * Holds one port entry for kotlinx.serialization, reading the JSON key alt_name into altName.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to the defaults, so absent coordinates become 0.0.
 */
@Serializable
data class PortRecord(
    val name: String = "",
    @SerialName("alt_name") val altName: String? = null,
    val country: String? = null,
    val unlocode: String? = null,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
)
