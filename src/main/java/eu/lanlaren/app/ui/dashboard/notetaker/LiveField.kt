/*
 * Describes one labelled live value; the value may be null, and isLocation defaults to false.
 */
package eu.lanlaren.app.ui.dashboard.notetaker

internal data class LiveField(
    val label: String,
    val value: String?,
    val isLocation: Boolean = false,
)
