package eu.lanlaren.app.ui.report

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import eu.lanlaren.app.data.model.ai.RevisableField
import eu.lanlaren.app.data.model.ai.ReviseFieldRequest
import eu.lanlaren.app.data.model.ai.ReviseVitalsRequest
import eu.lanlaren.app.data.model.ai.VitalsValues
import eu.lanlaren.app.data.repository.AiRepository
import eu.lanlaren.app.util.AudioRecorder
import eu.lanlaren.app.util.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Voice-dictation editing session.
 * Owns the mic recorder, the transcribe → revise round trip, and the proposal state; used for
 * both a single text field and the vitals sheet; the caller applies an accepted proposal.
 *
 * Outcomes:
 *  - transcription or revise service unreachable → [Phase.Failed]
 *  - empty transcript → [Phase.Failed] ("nothing was recorded")
 *  - "didn't change anything" — an unchanged field reply, or a vitals `changed` list that is
 *    empty AND carries no `unmapped` note → [Phase.Failed]
 *  - a usable reply → [Phase.Confirming] with a [proposal]
 *  - Accept/Discard → cleared + [Phase.Idle]
 */
class VoiceEditController(
    /** Which field this session is editing — a single text field, or the vitals sheet. */
    val target: Target,
    private val context: Context,
    private val ai: AiRepository,
    /** Resolved at call time. */
    private val officerLanguage: () -> String,
    private val scope: CoroutineScope,
) {
    /**
     * The usual order is Idle, Recording, Transcribing, Revising, Confirming. Failed can be
     * reached from any step after a recording is started.
     */
    sealed interface Phase {
        data object Idle : Phase
        data object Recording : Phase
        data object Transcribing : Phase
        data object Revising : Phase
        data object Confirming : Phase
        data class Failed(val message: String /* already user-facing */) : Phase
    }

    /**
     * The unsaved proposal shown on [Phase.Confirming] and handed to the caller on accept.
     * A vitals revise's `unmapped` note is exposed separately via [unmapped].
     */
    sealed interface Proposal {
        /** Original vs revised prose for a field revise, plus the chief complaint before and after. */
        data class Text(
            val original: String,
            val revised: String,
            val originalChiefComplaint: String?,
            val chiefComplaint: String?,
        ) : Proposal

        /** The vitals bundle before the revise, the proposed bundle, and the changed entries. */
        data class Vitals(
            val before: VitalsValues,
            val after: VitalsValues,
            val changed: List<String>,
        ) : Proposal
    }

    sealed interface Target {
        data class Field(val field: RevisableField) : Target
        data object Vitals : Target
    }

    private val _phase = MutableStateFlow<Phase>(Phase.Idle)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    /**
     * Set only just before the phase becomes Confirming; clear() resets it to null.
     */
    private val _proposal = MutableStateFlow<Proposal?>(null)
    val proposal: StateFlow<Proposal?> = _proposal.asStateFlow()

    /** The vitals revise's `unmapped` note — prose, not a vitals cell, so it's shown outside the
     *  diff. A non-blank note keeps the no-op guard from failing when `changed` is empty. */
    private val _unmapped = MutableStateFlow<String?>(null)
    val unmapped: StateFlow<String?> = _unmapped.asStateFlow()

    /** The vitals revise's `warnings` list — prose, not a vitals cell, shown alongside [unmapped]. */
    private val _warnings = MutableStateFlow<List<String>>(emptyList())
    val warnings: StateFlow<List<String>> = _warnings.asStateFlow()

    /** Live input level 0f..1f while recording. */
    private val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level.asStateFlow()

    private val recorder = AudioRecorder(context)
    private var levelJob: Job? = null

    /** True while a round trip is in flight — the mic should ignore taps. */
    val isBusy: Boolean get() = _phase.value is Phase.Transcribing || _phase.value is Phase.Revising

    fun startRecording() {
        // Taps are ignored during a round trip or an ongoing clip, so the recorder is never
        // restarted in the middle of one.
        if (isBusy || _phase.value is Phase.Recording) return
        // Starting a new clip drops any earlier proposal, unmapped note and warnings, so they
        // can't be mixed up with the new reply.
        clear()
        // Permission is checked on every start rather than once, because it can be turned off in
        // Settings while the app is running.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) {
            _phase.value = Phase.Failed("Microphone access is off. Turn it on in Settings to dictate.")
            return
        }
        try {
            recorder.start()
            _phase.value = Phase.Recording
            startLevelPolling()
        } catch (e: Exception) {
            _phase.value = Phase.Failed("Couldn't start recording.")
        }
    }

    /** Cancel — stop and discard the audio, no round trip. */
    fun cancelRecording() {
        stopLevelPolling()
        recorder.cancel()
        _phase.value = Phase.Idle
    }

    /**
     * Release — stop recording, then upload for transcription and run the field- or vitals-specific
     * revise, landing on [Phase.Confirming] with a [proposal] (or [Phase.Failed] on any error/no-op).
     */
    fun finish(
        currentText: String,
        currentVitals: VitalsValues,
        suggestion: String?,
        suggestionShown: String?,
        chiefComplaint: String?,
    ) {
        stopLevelPolling()
        // Polling stops even when the phase isn't Recording, so a stray release never leaves the
        // meter running; only a real recording goes on to the round trip.
        if (_phase.value !is Phase.Recording) return
        // A null file means there is no clip to send, so the session goes back to Idle quietly
        // instead of showing an error.
        val file = recorder.stop()
        if (file == null) {
            _phase.value = Phase.Idle
            return
        }
        scope.launch {
            // Phases are set inside the coroutine, so the UI sees Transcribing only once the
            // upload is about to begin.
            _phase.value = Phase.Transcribing
            // The language is read now, so a change made since the controller was built still
            // applies to this clip. The clip is sent once, so its file goes whatever the outcome.
            val heard = try { ai.transcribe(file, officerLanguage()) } finally { file.delete() }
            if (heard !is Result.Success) {
                _phase.value = Phase.Failed("Couldn't reach the transcription service. Try again.")
                return@launch
            }
            val transcript = heard.data.trim()
            if (transcript.isEmpty()) {
                _phase.value = Phase.Failed("Didn't catch that — nothing was recorded.")
                return@launch
            }

            _phase.value = Phase.Revising
            // The target is bound to a local so the branches can use its smart-cast type.
            when (val t = target) {
                is Target.Field -> {
                    val result = ai.reviseField(
                        ReviseFieldRequest(
                            field = t.field.wire,
                            currentText = currentText,
                            instruction = transcript,
                            chiefComplaint = chiefComplaint,
                            suggestion = suggestion,
                            suggestionShown = suggestionShown,
                        ),
                    )
                    if (result !is Result.Success) {
                        _phase.value = Phase.Failed("Couldn't reach Aveline to apply that. Try again.")
                        return@launch
                    }
                    val revised = result.data
                    if (!revised.changed) {
                        _phase.value = Phase.Failed("That didn't change anything in this field.")
                        return@launch
                    }
                    // The proposal is set before the phase, so anything reacting to Confirming
                    // already finds it filled in.
                    _proposal.value = Proposal.Text(
                        original = currentText,
                        revised = revised.revisedText,
                        originalChiefComplaint = chiefComplaint,
                        chiefComplaint = revised.chiefComplaint,
                    )
                    _phase.value = Phase.Confirming
                }
                is Target.Vitals -> {
                    val result = ai.reviseVitals(
                        ReviseVitalsRequest(
                            current = currentVitals,
                            instruction = transcript,
                            suggestion = suggestion,
                            suggestionShown = suggestionShown,
                        ),
                    )
                    if (result !is Result.Success) {
                        _phase.value = Phase.Failed("Couldn't reach Aveline to apply that. Try again.")
                        return@launch
                    }
                    val revised = result.data
                    // A blank or whitespace-only note becomes null, so it doesn't count as a note
                    // for the no-op guard below.
                    _unmapped.value = revised.unmapped?.takeIf { it.isNotBlank() }
                    _warnings.value = revised.warnings
                    // Only call it a no-op when nothing changed AND there's no unmapped note either.
                    if (revised.changed.isEmpty() && _unmapped.value == null) {
                        _phase.value = Phase.Failed("That didn't change any vital sign.")
                        return@launch
                    }
                    // before is the current bundle, after is the API's `values`, with its `changed` list.
                    _proposal.value = Proposal.Vitals(
                        before = currentVitals,
                        after = revised.values,
                        changed = revised.changed,
                    )
                    _phase.value = Phase.Confirming
                }
            }
        }
    }

    /** Accept — caller applies the [proposal]; the session just clears. */
    fun accept() {
        // This clears the proposal, so the caller has to read and apply it before calling accept.
        clear()
        _phase.value = Phase.Idle
    }

    /** Discard — leave the field/vitals exactly as they were. */
    fun discard() {
        clear()
        _phase.value = Phase.Idle
    }

    /** Dismiss an error card. */
    fun dismissError() {
        // Only the phase changes here; the next start clears the rest.
        _phase.value = Phase.Idle
    }

    private fun clear() {
        _proposal.value = null
        _unmapped.value = null
        _warnings.value = emptyList()
    }

    private fun startLevelPolling() {
        // Any earlier poller is cancelled first, so two loops never write the level at once.
        levelJob?.cancel()
        levelJob = scope.launch {
            while (isActive) {
                // Normalise the recorder's peak amplitude against 12000 and clamp to 0..1.
                _level.value = (recorder.maxAmplitude() / 12_000f).coerceIn(0f, 1f)
                // Polling every 80 ms gives about 12 updates a second. A peak of 6000 shows as
                // 0.5, and anything at 12000 or above shows as 1.
                delay(80)
            }
        }
    }

    private fun stopLevelPolling() {
        levelJob?.cancel()
        levelJob = null
        // The level is reset so the meter drops to zero instead of freezing at its last reading.
        _level.value = 0f
    }
}
