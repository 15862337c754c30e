/*
 * Names the two Marina mode phases; SETUP is the default state's phase.
 */
package eu.lanlaren.app.ui.dashboard.marina

enum class MarinaPhase { SETUP, INTERVIEW }
