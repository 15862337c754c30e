package eu.lanlaren.app.ui.store

import eu.lanlaren.app.data.local.DraftStore
import eu.lanlaren.app.data.local.ReportDraft
import eu.lanlaren.app.data.model.ai.ChatMessage
import eu.lanlaren.app.data.model.ai.MedicalSummary
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide holder so the conversation and the generated report survive
 * activity recreation (e.g. rotation).
 *
 * Also hosts the crash-safe recording state (transcript, pending segment
 * paths, patient language) so an edit session can be resumed after a kill.
 */
object ConversationStore {
    // ── Conversation ──
    private val _conversation = MutableStateFlow<List<ChatMessage>>(emptyList())
    val conversation: StateFlow<List<ChatMessage>> = _conversation

    // ── Generated report ──
    private var _currentReport: MedicalSummary? = null

    // ── Recording persistence (for crash recovery) ──
    private var _transcript: String = ""
    private var _pendingSegmentPaths: List<String> = emptyList()
    var patientLanguage: String = "en"
        private set

    // ── Medical officer's language ──
    var medicalOfficerLanguage: String = "en"
        private set

    // ── Draft persistence & one-shot seed ──
    private var sessionId: String = UUID.randomUUID().toString()
    private var draftStore: DraftStore? = null
    private var scope: CoroutineScope? = null
    private var pendingDraft: ReportDraft? = null
    private var persistJob: Job? = null
    private var _seed: MedicalSummary? = null

    fun setSeed(summary: MedicalSummary?) { _seed = summary }
    /**
     * Returns the seed only once; later calls get null until setSeed is called again.
     */
    fun consumeSeed(): MedicalSummary? = _seed.also { _seed = null }

    /**
     * Update the report and trigger a debounced persist. Safe to call
     * frequently.
     */
    fun setCurrentReport(summary: MedicalSummary?) {
        _currentReport = summary
        persist()
    }

    /** Save in-progress recording state (transcript + pending segments) for crash recovery. */
    fun setRecordingState(transcript: String, pendingSegmentPaths: List<String>) {
        _transcript = transcript
        _pendingSegmentPaths = pendingSegmentPaths
        persist()
    }

    /**
     * Returns the restored recording state if the last session was killed
     * mid-recording with data worth recovering. Returns null if the saved
     * draft has no transcript AND no pending segments.
     */
    fun restorableRecording(): ReportDraft? {
        val d = pendingDraft ?: return null
        // With a blank transcript and no segments, there is nothing to recover.
        if (d.transcript.isBlank() && d.pendingSegmentPaths.isEmpty()) return null
        return d
    }

    fun currentReport(): MedicalSummary? = _currentReport
    fun clearCurrentReport() {
        _currentReport = null
        persist()
    }

    /* ════════════════════════════════════════════════════════════
       Conversation
       ════════════════════════════════════════════════════════════ */

    fun set(
        messages: List<ChatMessage>,
        patientLanguage: String = "en",
        medicalOfficerLanguage: String = "en",
    ) {
        _conversation.value = messages
        this.patientLanguage = patientLanguage
        this.medicalOfficerLanguage = medicalOfficerLanguage
        _currentReport = null
        _transcript = ""
        _pendingSegmentPaths = emptyList()
        // A fresh session id plus a null pendingDraft means the earlier draft is no longer offered
        // for restore.
        sessionId = UUID.randomUUID().toString()
        pendingDraft = null
        persist()
    }

    /** Start a blank manual draft. */
    fun startBlankReport() {
        _conversation.value = emptyList()
        _currentReport = null
        _transcript = ""
        _pendingSegmentPaths = emptyList()
        sessionId = UUID.randomUUID().toString()
    }

    fun clear() {
        _conversation.value = emptyList()
        _currentReport = null
        _transcript = ""
        _pendingSegmentPaths = emptyList()
        discardDraft()
    }

    /* ════════════════════════════════════════════════════════════
       Draft persistence
       ════════════════════════════════════════════════════════════ */

    fun attach(store: DraftStore, scope: CoroutineScope) {
        this.draftStore = store
        this.scope = scope
        // The saved draft is read only here. Until attach runs, persist() keeps updates in memory
        // only.
        pendingDraft = store.load()
    }

    /** Returns the restored draft if it has a report or non-empty conversation. */
    fun restorableDraft(): ReportDraft? {
        val d = pendingDraft ?: return null
        if (d.summary == null && d.conversation.isEmpty()) return null
        return d
    }

    fun restore(draft: ReportDraft) {
        _conversation.value = draft.conversation
        patientLanguage = draft.patientLanguage
        medicalOfficerLanguage = draft.officerLanguage
        _currentReport = draft.summary
        sessionId = draft.sessionId
        // Restore does not persist, and restorableDraft() returns null from now on.
        pendingDraft = null
    }

    fun discardDraft() {
        pendingDraft = null
        // The pending debounced save is cancelled so it cannot rewrite the draft after it is
        // cleared.
        persistJob?.cancel()
        draftStore?.clear()
    }

    private fun persist() {
        val store = draftStore ?: return
        val sc = scope ?: return
        // The snapshot is taken at call time, so savedAtMs marks the update, not the disk write.
        val snapshot = ReportDraft(
            sessionId = sessionId,
            savedAtMs = System.currentTimeMillis(),
            summary = _currentReport,
            conversation = _conversation.value,
            transcript = _transcript,
            patientLanguage = patientLanguage,
            officerLanguage = medicalOfficerLanguage,
            pendingSegmentPaths = _pendingSegmentPaths,
        )
        // Only the last call within the window writes. Calls at 0, 200 and 400 ms give one save at
        // about 900 ms, holding the third snapshot.
        persistJob?.cancel()
        persistJob = sc.launch {
            // 500 ms debounce - avoids a disk write on every rapid update.
            delay(DEBOUNCE_MS)
            store.save(snapshot)
        }
    }

    private const val DEBOUNCE_MS = 500L
}
