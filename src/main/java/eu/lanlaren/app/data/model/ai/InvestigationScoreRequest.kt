/*
 * Serializable request body: required documentation text plus optional case context.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

/**
 * Fields other than documentation default to null, so constructor callers may omit them.
 */
@Serializable
data class InvestigationScoreRequest(
    val documentation: String,
    val pathway: String? = null,
    val chiefComplaint: String? = null,
    val temperatureCelsius: String? = null,
    val gender: String? = null,
    val age: Int? = null,
    val caseSummary: String? = null
)
