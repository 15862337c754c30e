/*
 * Lists report fields and maps their display labels back to entries; matching is exact and
 * case-sensitive, and VITAL_SIGNS has no label that reaches it.
 */
package eu.lanlaren.app.ui.report

enum class ReportField {
    PROBLEM,
    ASSOCIATED_SYMPTOMS,
    PAST_MEDICAL_HISTORY,
    ALLERGIES,
    MEDICATIONS,
    INVESTIGATIONS,
    PHYSICAL_EXAMINATION,
    VITAL_SIGNS;

    /**
     * For example, scorerForLabel("Allergies") returns ALLERGIES, while "allergies" or "Vital
     * Signs" returns null.
     */
    companion object {
        /** Map a report field label to its ReportField, or null if no field matches. */
        fun scorerForLabel(label: String): ReportField? = when (label) {
            "Problem Description" -> PROBLEM
            "Associated Symptoms" -> ASSOCIATED_SYMPTOMS
            "Past Medical History" -> PAST_MEDICAL_HISTORY
            "Allergies" -> ALLERGIES
            "Current Medications" -> MEDICATIONS
            "Investigations" -> INVESTIGATIONS
            "Physical Examination" -> PHYSICAL_EXAMINATION
            else -> null
        }
    }
}
