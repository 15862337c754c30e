/*
 * Lists the recording phases; NoteTakerUiState starts in IDLE.
 */
package eu.lanlaren.app.ui.dashboard.notetaker

enum class RecordingPhase { IDLE, RECORDING, PAUSED, PROCESSING }
