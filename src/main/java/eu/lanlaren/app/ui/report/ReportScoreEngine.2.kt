package eu.lanlaren.app.ui.report

import eu.lanlaren.app.data.model.ai.MedicalSummary

/**
 * The report is organised as TABS, each holding SECTIONS that group related fields.
 */
internal val reportTabs: List<RTab> = listOf(
    RTab(
        "Patient", listOf(
            RSection(
                "Patient Information", listOf(
                    RField("First Name") { it.patientFirstName },
                    RField("Last Name") { it.patientLastName },
                    RField("Date of Birth") { it.dateOfBirth },
                    RField("Gender") { it.gender },
                    RField("Nationality") { it.patientNationality },
                )
            ),
            RSection(
                "Vessel Information", listOf(
                    RField("Ship Name") { it.shipName },
                    RField("Call Sign") { it.shipCallSign },
                    RField("Satellite Phone") { it.shipSatellitePhone },
                    RField("Medicine Chest") { it.medicineChestType },
                    RField("Shipping Company") { it.patientCompany },
                    RField("Contact Email") { it.patientEmail },
                    RField("Location") { it.location },
                    RField("Destination Port") { it.destination },
                    RField("ETA — Destination Port") { it.etaDestination },
                    RField("Nearest Port") { it.nearestPort },
                    RField("ETA — Nearest Port") { it.etaNearestPort },
                )
            ),
            RSection(
                "Report Information", listOf(
                    RField("Date") { it.date },
                    RField("Time") { it.incidentTime },
                    RField("UTC Timezone") { it.patientUtc },
                    RField("Medical Officer") { it.preparedBy },
                )
            ),
        )
    ),
    RTab(
        "Problem", listOf(
            RSection(
                "Problem Description", listOf(
                    RField("Chief Complaint") { it.chiefSymptom },
                    RField("Problem Description") { it.problemDescription },
                    RField("Associated Symptoms") { it.associatedSymptoms },
                )
            ),
            RSection(
                "Medical History", listOf(
                    RField("Past Medical History") { it.pastHistory },
                    RField("Allergies") { it.allergies },
                    RField("Current Medications") { it.currentMedications },
                )
            ),
        )
    ),
    RTab(
        "Findings", listOf(
            RSection(
                "Vital Signs", listOf(
                    RField("Pulse (bpm)") { it.circulation_pulse_per_min },
                    RField("Systolic BP") { it.circulation_systole },
                    RField("Diastolic BP") { it.circulation_diastole },
                    RField("Resp. Rate") { it.breathing_num_breaths_per_min },
                    RField("O₂ Sat. %") { it.breathing_oxygen_saturation },
                    RField("Temp °C") { it.expose_temperature_measured_mouth },
                    RField("AVPU") { it.avpu },
                )
            ),
            RSection(
                "Examination & Tests", listOf(
                    RField("Physical Examination") { it.exam },
                    // Falls back to the performed actions when no investigations are recorded.
                    RField("Investigations") { it.investigations ?: it.performedActions },
                )
            ),
        )
    ),
)
