/*
 * Labels a report field and reads its possibly null value from a MedicalSummary.
 */
package eu.lanlaren.app.ui.report

import eu.lanlaren.app.data.model.ai.MedicalSummary

data class RField(val label: String, val value: (MedicalSummary) -> String?)
