/*
 * Tells which side of a conversation spoke a message.
 */
package eu.lanlaren.app.ui.dashboard.translator

enum class Speaker { PATIENT, OFFICER }
