package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

/**
 * The structured medical report. Every field is optional text, so a partial extraction or a blank
 * manual draft is still a valid summary; property names are the JSON keys.
 */
@Serializable
data class MedicalSummary(
    val shipName: String? = null,
    val shipCallSign: String? = null,
    val shipSatellitePhone: String? = null,
    val location: String? = null,
    val destination: String? = null,
    val etaDestination: String? = null,
    val nearestPort: String? = null,
    val etaNearestPort: String? = null,
    val medicineChestType: String? = null,
    val patientCompany: String? = null,
    val patientEmail: String? = null,
    val patientUtc: String? = null,
    val date: String? = null,
    val preparedBy: String? = null,
    val medical_officer_name_and_title: String? = null,
    val patientFirstName: String? = null,
    val patientLastName: String? = null,
    val dateOfBirth: String? = null,
    val gender: String? = null,
    val position: String? = null,
    val patientNationality: String? = null,
    val incidentDate: String? = null,
    val incidentTime: String? = null,
    val reportedBy: String? = null,
    val chiefComplaint: String? = null,
    val chiefSymptom: String? = null,
    val problemDescription: String? = null,
    val associatedSymptoms: String? = null,
    val investigations: String? = null,
    val exam: String? = null,
    val performedActions: String? = null,
    val pastHistory: String? = null,
    val allergies: String? = null,
    val currentMedications: String? = null,
    val circulation_pulse_per_min: String? = null,
    val circulation_systole: String? = null,
    val circulation_diastole: String? = null,
    val breathing_num_breaths_per_min: String? = null,
    val breathing_oxygen_saturation: String? = null,
    val expose_temperature_measured_mouth: String? = null,
    val avpu: String? = null,
    val treatment: String? = null,
    val notes: String? = null,
    val performed_actions_time: String? = null,
    val mewsScore: String? = null,
)
