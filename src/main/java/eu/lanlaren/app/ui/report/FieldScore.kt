/*
 * Holds one report field's score, with optional suggestion, video link and translation.
 */
package eu.lanlaren.app.ui.report

data class FieldScore(
    val scorable: Boolean,
    val score: Double? = null,
    val suggestion: String? = null,
    val videoUrl: String? = null,
    val suggestionTranslated: String? = null,
)
