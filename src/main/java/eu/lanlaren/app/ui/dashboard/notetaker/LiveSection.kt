/*
 * Groups live fields under one title so they can be shown as a section.
 */
package eu.lanlaren.app.ui.dashboard.notetaker

internal data class LiveSection(val title: String, val fields: List<LiveField>)
