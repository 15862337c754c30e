package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

/**
 * Response of a vitals revision.
 *
 *  - [values] — the revised form values.
 *  - [changed] — which fields changed; empty by default.
 *  - [unmapped] — the part of the instruction that could not be mapped
 *    onto a form field. Nullable.
 *  - [warnings] — non-fatal notes; empty by default.
 */
@Serializable
data class ReviseVitalsResponse(
    val values: VitalsValues,
    val changed: List<String> = emptyList(),
    val unmapped: String? = null,
    val warnings: List<String> = emptyList()
)
