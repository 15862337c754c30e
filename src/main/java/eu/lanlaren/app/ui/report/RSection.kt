/*
 * Groups report fields under one title and keeps their list order.
 */
package eu.lanlaren.app.ui.report

data class RSection(val title: String, val fields: List<RField>)
