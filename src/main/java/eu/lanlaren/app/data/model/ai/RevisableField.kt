package eu.lanlaren.app.data.model.ai

/**
 * The revisable fields, each with a stable wire name.
 */
enum class RevisableField(val wire: String) {
    /**
     * Changing a wire string changes the name sent; renaming a constant alone does not.
     */
    PROBLEM_DESCRIPTION("problemDescription"),
    ASSOCIATED_SYMPTOMS("associatedSymptoms"),
    PAST_HISTORY("pastHistory"),
    ALLERGIES("allergies"),
    CURRENT_MEDICATIONS("currentMedications"),
    INVESTIGATIONS("investigations"),
    EXAM("exam");

    /**
     * Label matching is exact and case-sensitive, so different casing or extra spaces yield null;
     * EXAM's label is "Physical Examination".
     */
    companion object {
        /**
         * Maps a section label to its field; returns null for labels that are not
         * revisable.
         */
        fun forLabel(label: String): RevisableField? = when (label) {
            "Problem Description" -> PROBLEM_DESCRIPTION
            "Associated Symptoms" -> ASSOCIATED_SYMPTOMS
            "Physical Examination" -> EXAM
            "Past Medical History" -> PAST_HISTORY
            "Allergies" -> ALLERGIES
            "Current Medications" -> CURRENT_MEDICATIONS
            "Investigations" -> INVESTIGATIONS
            else -> null
        }
    }
}
