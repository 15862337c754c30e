/*
 * Tells whether translator mode is in its setup or active stage.
 */
package eu.lanlaren.app.ui.dashboard.translator

enum class TranslatorPhase { SETUP, ACTIVE }
