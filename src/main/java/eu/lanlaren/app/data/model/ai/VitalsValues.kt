/*
 * Holds vital-sign readings as optional strings in a serializable model, with lookups that map a
 * string key to a reading or to its display label.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class VitalsValues(
    val pulse: String? = null,
    val systolic: String? = null,
    val diastolic: String? = null,
    val respiratoryRate: String? = null,
    val spo2: String? = null,
    val temperatureCelsius: String? = null,
    val avpu: String? = null
) {
    /**
     * Returns null both for an unknown key and for a known reading left unset, so callers cannot
     * tell the two apart.
     */
    fun valueForKey(key: String): String? = when (key) {
        "pulse" -> pulse
        "systolic" -> systolic
        "diastolic" -> diastolic
        "respiratoryRate" -> respiratoryRate
        "spo2" -> spo2
        "temperatureCelsius" -> temperatureCelsius
        "avpu" -> avpu
        else -> null
    }

    companion object {
        /**
         * Unknown keys fall back to the key itself, so "gcs" returns "gcs".
         */
        fun labelForKey(key: String): String = when (key) {
            "pulse" -> "Pulse (bpm)"
            "systolic" -> "Systolic BP"
            "diastolic" -> "Diastolic BP"
            "respiratoryRate" -> "Resp. Rate"
            "spo2" -> "O₂ Sat. %"
            "temperatureCelsius" -> "Temp °C"
            "avpu" -> "AVPU"
            else -> key
        }
    }
}
