package eu.lanlaren.app.ui.dashboard.notetaker

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import eu.lanlaren.app.data.local.DraftStore
import eu.lanlaren.app.data.model.ai.ChatMessage
import eu.lanlaren.app.data.model.ai.MedicalSummary
import eu.lanlaren.app.data.model.ai.PortRecord
import eu.lanlaren.app.data.model.ai.UserProfileForExtract
import eu.lanlaren.app.data.model.auth.UserProfile
import eu.lanlaren.app.data.repository.AiRepository
import eu.lanlaren.app.data.repository.AuthRepository
import eu.lanlaren.app.ui.report.ReportScoreEngine
import eu.lanlaren.app.ui.store.ConversationStore
import eu.lanlaren.app.util.RecordingService
import eu.lanlaren.app.util.Result
import eu.lanlaren.app.util.SegmentQueue
import eu.lanlaren.app.util.SegmentedAudioRecorder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NoteTakerViewModel(
    internal val aiRepository: AiRepository,
    private val authRepository: AuthRepository,
    private val recorder: SegmentedAudioRecorder,
    private val context: Context,
    private val isOnline: StateFlow<Boolean>,
) : ViewModel() {

    internal val _uiState = MutableStateFlow(NoteTakerUiState())
    val uiState: StateFlow<NoteTakerUiState> = _uiState

    /**
     * These one-shot events are buffered so a send before the screen collects is not lost.
     */
    private val _navigateToReport = Channel<Unit>(Channel.BUFFERED)
    val navigateToReport: Flow<Unit> = _navigateToReport.receiveAsFlow()

    // Pre-generates report scores from the live summary.
    val scoreEngine: ReportScoreEngine = ReportScoreEngine(
        ai = aiRepository,
        scope = viewModelScope,
        officerLanguageProvider = { authRepository.cachedProfile()?.language ?: "en" },
        languageChanged = authRepository.languageChanged,
    )

    /**
     * Holds the space-joined text of all transcribed or skipped segments in this session.
     */
    private var transcript: String = ""
    // Coroutine Mutex ensures only one extraction is in-flight at a time.
    private val extractMutex = Mutex()
    // Recorded segments waiting for transcription.
    private val pendingSegments = SegmentQueue(
        transcribe = { file -> aiRepository.transcribe(file) }
    )

    // Guard flag to prevent concurrent finish() runs.
    private var isFinishing = false

    private var samplingJob: Job? = null
    private var rotationJob: Job? = null
    private var profile: UserProfile? = null
    /**
     * null means no ETA can be computed.
     */
    internal var cruiseSpeedKnots: Int? = null
    // Last transcript handed to AI extraction; identical input is not extracted again.
    private var lastExtractedTranscript: String? = null
    // Resolved ports, keyed by trimmed lower-cased name.
    internal val portCache = mutableMapOf<String, PortRecord>()
    // The ETA strings written last time; republished only when they change.
    private var computedEtaDestination: String? = null
    private var computedEtaNearestPort: String? = null

    init {
        // This runs before the orphan sweep so the restored segment paths already count as live
        // and are not deleted.
        restoreInterruptedRecording()
        // Delete segment files that neither the queue nor the recorder owns.
        sweepOrphanedSegments()
        // Surface recorder errors and stop the recording instead of spinning the timer.
        recorder.onError = { message ->
            samplingJob?.cancel()
            rotationJob?.cancel()
            RecordingService.stop(context)
            _uiState.value = _uiState.value.copy(
                phase = RecordingPhase.IDLE,
                elapsedSeconds = 0,
                amplitudes = emptyList(),
                errorMessage = message,
            )
        }
        // Drain queued segments the moment the link returns.
        viewModelScope.launch {
            // A StateFlow emits its current value on collect and skips repeated equal values. This
            // call therefore runs once at start if already online, then only on each
            // offline→online change.
            isOnline.collect(OnlineCollector(this@NoteTakerViewModel))
        }
    }

    // ── Recording lifecycle ────────────────────────────────────────────────

    fun startRecording() {
        try {
            RecordingService.start(context)
            recorder.start()
            transcript = ""
            lastExtractedTranscript = null
            computedEtaDestination = null; computedEtaNearestPort = null   // a new session republishes its ETAs
            // Leftover segments and their persisted paths from a previous session are cleared
            // before the new one starts.
            purgePendingSegments()
            scoreEngine.reset()
            _uiState.value = NoteTakerUiState(
                phase = RecordingPhase.RECORDING,
                liveSummary = MedicalSummary(),   // empty summary
            )
            // Scores start from an empty summary and are rescheduled after each successful
            // extraction.
            scoreEngine.scheduleAll(MedicalSummary())
            startLoops()
            // Ship & crew from the profile; default the location tile to the device's coordinates.
            viewModelScope.launch {
                // The network profile is preferred, falling back to the cached one when the call
                // fails.
                val profile = (authRepository.getMe() as? Result.Success)?.data
                    ?: authRepository.cachedProfile()
                // The qualified name is needed because the local val shadows the property.
                this@NoteTakerViewModel.profile = profile
                cruiseSpeedKnots = profile?.cruiseSpeedKnots
                setLiveSummary(enrich(currentSummary(), profile))
                useMyLocation()
            }
        } catch (e: Exception) {
            // If the service or recorder fails to start, the service is stopped again and the
            // state reset.
            RecordingService.stop(context)
            _uiState.value = NoteTakerUiState(errorMessage = "Failed to start recording: ${e.message}")
        }
    }

    fun pauseRecording() {
        if (_uiState.value.phase != RecordingPhase.RECORDING) return
        recorder.pause()
        _uiState.value = _uiState.value.copy(phase = RecordingPhase.PAUSED)
    }

    fun resumeRecording() {
        if (_uiState.value.phase != RecordingPhase.PAUSED) return
        recorder.resume()
        _uiState.value = _uiState.value.copy(phase = RecordingPhase.RECORDING)
    }

    // Stop capture, queue the last segment and run the wrap-up in `finish()`.
    fun stopRecording() {
        val current = _uiState.value.phase
        if (current != RecordingPhase.RECORDING && current != RecordingPhase.PAUSED) return
        // The loops are cancelled before stop so a timed rotation cannot race the final segment.
        samplingJob?.cancel()
        rotationJob?.cancel()
        _uiState.value = _uiState.value.copy(phase = RecordingPhase.PROCESSING)
        // This may return null when there is no final segment, and then nothing is queued.
        val segment = recorder.stop()
        RecordingService.stop(context)
        // The final partial segment is transcribed like any other segment.
        segment?.let { enqueueSegment(it) }
        viewModelScope.launch { finish() }
    }

    /** Retry the wrap-up; only meaningful while processing. */
    fun retryFinish() {
        if (_uiState.value.phase != RecordingPhase.PROCESSING) return
        viewModelScope.launch { finish() }
    }

    /**
     * The link is back: retry failed report scores and drain segments queued offline.
     */
    internal suspend fun onLinkReturned() {
        // Failed scores are retried even when no segments are queued.
        scoreEngine.retryFailed(_uiState.value.liveSummary)
        if (pendingSegments.isEmpty) return
        when (_uiState.value.phase) {
            RecordingPhase.RECORDING, RecordingPhase.PAUSED -> drainPendingSegments()
            // While processing, only a failed wrap-up is retried here; a recovered recording waits
            // for the officer to finish it.
            RecordingPhase.PROCESSING -> if (_uiState.value.finishFailed && !_uiState.value.recoveredAfterRestart) finish()
            RecordingPhase.IDLE -> Unit
        }
    }

    private suspend fun finish() {
        // The flag is set before the first suspension, so a second call while one is running
        // returns at once. finally clears it after success, failure or cancellation.
        if (isFinishing) return
        isFinishing = true
        try {
            finishLocked()
        } finally {
            isFinishing = false
        }
    }

    /**
     * Flush queued segments, run a final structured extraction, store the conversation and
     * the seed summary, and open the report. If the flush fails, the recording stays in the
     * processing phase with `finishFailed` set.
     */
    private suspend fun finishLocked() {
        // Clear the stale failure flag.
        _uiState.value = _uiState.value.copy(finishFailed = false)
        // Segments must be transcribed before the blank check and extraction, because both read
        // the transcript.
        val flushed = drainPendingSegments()
        if (!flushed) {
            // Flush failed (offline); stay on the processing screen until a retry.
            _uiState.value = _uiState.value.copy(finishFailed = true, recoveredAfterRestart = false)
            return
        }

        // Nothing could be transcribed at all → discard rather than open a blank report.
        if (transcript.isBlank()) {
            _uiState.value = NoteTakerUiState(errorMessage = "No speech detected. Please try again.")
            transcript = ""
            lastExtractedTranscript = null
            return
        }

        // Wrap-up extraction so the report opens on the structured summary.
        extractNow()

        ConversationStore.set(listOf(ChatMessage(role = "user", content = transcript)))
        // Seed the report with the live summary.
        ConversationStore.setSeed(_uiState.value.liveSummary)
        scoreEngine.reset()
        // With a buffered channel, trySend keeps the event until the report screen collects it,
        // even if nobody is collecting yet.
        _navigateToReport.trySend(Unit)
        transcript = ""
        lastExtractedTranscript = null
        _uiState.value = NoteTakerUiState()   // IDLE; store already holds the conversation
    }

    fun discard() {
        samplingJob?.cancel()
        rotationJob?.cancel()
        if (_uiState.value.phase == RecordingPhase.RECORDING || _uiState.value.phase == RecordingPhase.PAUSED)
            // The recorder is cancelled only while capturing; in PROCESSING it has already been
            // stopped.
            recorder.cancel()
        RecordingService.stop(context)
        // Cleared before the purge persists the recording state, so no transcript is left to restore.
        transcript = ""
        purgePendingSegments()
        lastExtractedTranscript = null
        scoreEngine.reset()
        _uiState.value = NoteTakerUiState()
    }

    /** Open the report editor blank, without a recording. */
    fun openBlankReport() {
        ConversationStore.startBlankReport()
        // Clearing the seed keeps an earlier recording's summary out of the blank report.
        ConversationStore.setSeed(null)
        _navigateToReport.trySend(Unit)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    // ── "Update now": rotate current segment, drain, extract ──────
    fun updateNow() {
        if (_uiState.value.isRefreshing) return
        _uiState.value = _uiState.value.copy(isRefreshing = true)
        viewModelScope.launch {
            try {
                // Close the current segment so its audio joins the transcript.
                val recording = _uiState.value.phase == RecordingPhase.RECORDING ||
                    _uiState.value.phase == RecordingPhase.PAUSED
                // Unlike the timed rotation, this also rotates while paused.
                if (recording) recorder.rotate()?.let { enqueueSegment(it) }
                // Re-flush any queued segments, then re-extract so every report section
                // reflects the now-available speech.
                drainPendingSegments()
                extractNow()
            } finally {
                // The flag is cleared even if rotation, draining or extraction throws or is
                // cancelled.
                _uiState.value = _uiState.value.copy(isRefreshing = false)
            }
        }
    }

    // ── Device location ─────────────
    fun useMyLocation() {
        if (_uiState.value.isLocating) return
        // The flag blocks overlapping requests and is cleared on both outcomes below.
        _uiState.value = _uiState.value.copy(isLocating = true)
        fetchLocation(context) { coords ->
            if (coords == null) {
                _uiState.value = _uiState.value.copy(isLocating = false)
            } else {
                // Nearest port by coordinates, its ETA, then every port ETA for the new fix.
                viewModelScope.launch { MyLocationUpdater(this@NoteTakerViewModel, coords)() }
            }
        }
    }

    /**
     * Recompute the destination and nearest-port ETAs from the current coordinates and the
     * cruise speed. Only changed values are published; a failed lookup yields no ETA.
     */
    internal suspend fun recomputePortEtas() {
        // Without parseable "lat, lon" coordinates no ETA is computed.
        val from = parseCoords(currentSummary().location) ?: return
        // The summary is re-read at each step because setLiveSummary replaces it between the two
        // ETA updates.
        val destination = currentSummary().destination
        if (!destination.isNullOrBlank()) {
            val eta = etaFor(destination, from)
            // A failed lookup yields null. It is written only if it differs from the last computed
            // value, so an earlier null leaves an extracted ETA untouched.
            if (eta != computedEtaDestination) {
                setLiveSummary(currentSummary().copy(etaDestination = eta))
                computedEtaDestination = eta
            }
        }
        val nearestPort = currentSummary().nearestPort
        if (nearestPort.isNullOrBlank()) return
        val eta = etaFor(nearestPort, from)
        if (eta != computedEtaNearestPort) {
            setLiveSummary(currentSummary().copy(etaNearestPort = eta))
            computedEtaNearestPort = eta
        }
    }

    private suspend fun etaFor(portName: String, from: Pair<Double, Double>): String? {
        val port = resolvePort(portName) ?: return null
        return buildEta(from, port, cruiseSpeedKnots)
    }

    // Port name → port record, cached by name.
    private suspend fun resolvePort(name: String): PortRecord? {
        // The name is normalised so "Rotterdam " and "rotterdam" share one entry. The first search
        // result is taken.
        val key = name.trim().lowercase()
        portCache[key]?.let { return it }
        val record = (aiRepository.searchPorts(name) as? Result.Success)?.data?.firstOrNull()
        // Misses and failures are not cached, so the next call searches again.
        if (record != null) portCache[key] = record   // negatives are not cached
        return record
    }

    // ── Internal timing loops ──────────────────────────────────────────────

    private fun startLoops() {
        samplingJob?.cancel()
        rotationJob?.cancel()

        // Amplitude sampling + elapsed tick: 10 samples/s for wave, 1 elapsed/s.
        // At 10 samples/s the window is 48 samples ≈ 4.8 seconds of visible history.
        samplingJob = viewModelScope.launch {
            var ticks = 0
            while (isActive) {
                delay(100)
                // Ticks count only while recording, so elapsedSeconds excludes paused time. The
                // loop keeps running while paused but does nothing.
                if (_uiState.value.phase != RecordingPhase.RECORDING) continue
                ticks++
                val amp = recorder.amplitude()
                // takeLast keeps the newest 48 values, dropping the oldest once the window is
                // full.
                val windowed = (_uiState.value.amplitudes + amp).takeLast(48)
                _uiState.value = _uiState.value.copy(
                    elapsedSeconds = ticks / 10,
                    amplitudes = windowed,
                )
            }
        }

        // Every 5 seconds: rotate segment → enqueue for transcription.
        rotationJob = viewModelScope.launch {
            while (isActive) {
                // Converted to milliseconds as a Long for delay; 5 s gives 5000 ms.
                delay(SEGMENT_SECONDS * 1000L)
                // While paused, no segment is rotated. The delay is not restarted on resume.
                if (_uiState.value.phase != RecordingPhase.RECORDING) continue
                recorder.rotate()?.let {
                    enqueueSegment(it)
                    // Transcribe everything queued so far, then refresh the live summary.
                    drainPendingSegments()
                    extractNow()
                }
            }
        }
    }

    // ── SegmentQueue glue ──────────────────────────────────────────────────

    /** Queue a finished segment for transcription. */
    private fun enqueueSegment(file: File) {
        pendingSegments.add(file)
        publishPendingCount()
    }

    private fun publishPendingCount() {
        _uiState.value = _uiState.value.copy(pendingSegmentCount = pendingSegments.size)
        // Persist progress so an interrupted recording can be restored.
        // Transcript text and segment paths are written together in one call.
        ConversationStore.setRecordingState(transcript, pendingSegments.paths())
    }

    // ── Interrupted-recording resume ────────────────

    /** On cold start: adopt a persisted draft whose segment files survived the kill. */
    private fun restoreInterruptedRecording() {
        val draft = ConversationStore.restorableRecording() ?: return
        // Segment files that no longer exist are dropped. If neither text nor files remain,
        // nothing is restored.
        val segments = draft.pendingSegmentPaths.map(::File).filter { it.exists() }
        if (draft.transcript.isBlank() && segments.isEmpty()) return
        transcript = draft.transcript
        pendingSegments.restore(segments)
        // Lands in the processing state (no silent auto-processing). liveSummary is the
        // persisted snapshot; the wrap-up extraction may overwrite it.
        _uiState.value = NoteTakerUiState(
            phase = RecordingPhase.PROCESSING,
            liveSummary = draft.summary,
            pendingSegmentCount = segments.size,
            finishFailed = true,
            recoveredAfterRestart = true,
        )
    }

    /**
     * Transcribe the queued segments. Returns true only if everything was flushed; false means
     * processing failed (e.g. offline) and the remaining segments stay queued. A skipped
     * segment adds a marker to the transcript instead.
     */
    private suspend fun drainPendingSegments(): Boolean {
        val outcome = pendingSegments.drain(
            onText = { text ->
                transcript = if (transcript.isNotBlank()) "$transcript $text" else text
                publishPendingCount()
            },
            onGap = { marker ->
                transcript = if (transcript.isNotBlank()) "$transcript $marker" else marker
                publishPendingCount()
            },
        )
        publishPendingCount()
        return outcome == SegmentQueue.Outcome.DRAINED
    }

    /** Discard/disposal: delete queued and orphaned segment files and persisted paths. */
    private fun purgePendingSegments() {
        pendingSegments.purge()
        publishPendingCount()
        sweepOrphanedSegments()
    }

    /**
     * Delete note-segment files in the segment dir that belong to nobody — the pending
     * queue's paths and the recorder's current segment path are live.
     */
    private fun sweepOrphanedSegments() {
        val live = pendingSegments.livePaths()
        val current = recorder.currentSegmentPath()
        // Only files with the note-segment prefix are considered; other files in the directory are
        // untouched.
        DraftStore.segmentDir(context).listFiles { f ->
            f.name.startsWith("note-segment-")
        }?.forEach { file ->
            if (file.absolutePath !in live && file.absolutePath != current) file.delete()
        }
        sweepLegacyCacheSegments()
    }

    /** Delete segments left in cacheDir. */
    private fun sweepLegacyCacheSegments() {
        // Every matching file here is deleted, with no check for live paths.
        context.cacheDir.listFiles { f ->
            f.name.startsWith("note-segment-") || f.name.startsWith("utterance-")
        }?.forEach { it.delete() }
    }

    // ── Extraction ───────────────────

    /** Extract a structured summary from the current transcript. */
    private suspend fun extractNow() {
        // A blank transcript returns before waiting on the lock.
        if (transcript.isBlank()) return
        extractMutex.withLock {
            // Re-read transcript inside the lock so we see any additions from a concurrent
            // drain that finished while we were waiting.
            val snapshot = transcript
            // The same transcript is never extracted twice. After a failed call the marker stays
            // unchanged, so the next call retries.
            if (snapshot.isBlank() || snapshot == lastExtractedTranscript) return@withLock

            val result = aiRepository.extract(
                messages = listOf(ChatMessage(role = "user", content = snapshot)),
                userProfile = userProfileForExtract(),
            )
            if (result is Result.Success) {
                // Enforce overwrite-protection so prefilled values and earlier non-blank
                // extractions are never clobbered by a later partial parse; only what is still
                // blank then takes the profile and the clock.
                val enriched = enrich(fillBlanks(result.data, _uiState.value.liveSummary), profile)
                setLiveSummary(enriched)
                lastExtractedTranscript = snapshot
                scoreEngine.scheduleAll(enriched)
                recomputePortEtas()
            }
        }
    }

    internal fun currentSummary(): MedicalSummary = _uiState.value.liveSummary ?: MedicalSummary()

    internal fun setLiveSummary(summary: MedicalSummary) {
        _uiState.value = _uiState.value.copy(liveSummary = summary)
    }

    /**
     * null when no profile has been loaded.
     */
    private fun userProfileForExtract(): UserProfileForExtract? = profile?.let {
        UserProfileForExtract(
            shipName = it.shipName,
            callSign = it.callSign,
            satellitePhone = it.satellitePhone,
            company = it.company,
            email = it.email,
        )
    }

    override fun onCleared() {
        // Loops are cancelled explicitly before scoreEngine.reset.
        samplingJob?.cancel()
        rotationJob?.cancel()
        scoreEngine.reset()
        super.onCleared()
    }

    // ── Profile enrichment ─────────────────────────────────────────────────
    // Fill only blank fields from the profile and the current date/time.

    // Overwrite-protection transform: target takes every blank field from `from`.
    // Non-blank field values are never replaced.
    private fun fillBlanks(target: MedicalSummary, from: MedicalSummary?): MedicalSummary {
        if (from == null) return target
        // A blank target takes the fallback as is, even if the fallback is blank too.
        fun fillBlank(field: String?, fallback: String?) = if (!field.isNullOrBlank()) field else fallback
        return target.copy(
            shipName = fillBlank(target.shipName, from.shipName),
            shipCallSign = fillBlank(target.shipCallSign, from.shipCallSign),
            shipSatellitePhone = fillBlank(target.shipSatellitePhone, from.shipSatellitePhone),
            location = fillBlank(target.location, from.location),
            destination = fillBlank(target.destination, from.destination),
            etaDestination = fillBlank(target.etaDestination, from.etaDestination),
            nearestPort = fillBlank(target.nearestPort, from.nearestPort),
            etaNearestPort = fillBlank(target.etaNearestPort, from.etaNearestPort),
            medicineChestType = fillBlank(target.medicineChestType, from.medicineChestType),
            patientCompany = fillBlank(target.patientCompany, from.patientCompany),
            patientEmail = fillBlank(target.patientEmail, from.patientEmail),
            patientUtc = fillBlank(target.patientUtc, from.patientUtc),
            date = fillBlank(target.date, from.date),
            preparedBy = fillBlank(target.preparedBy, from.preparedBy),
            medical_officer_name_and_title = fillBlank(target.medical_officer_name_and_title, from.medical_officer_name_and_title),
            patientFirstName = fillBlank(target.patientFirstName, from.patientFirstName),
            patientLastName = fillBlank(target.patientLastName, from.patientLastName),
            dateOfBirth = fillBlank(target.dateOfBirth, from.dateOfBirth),
            gender = fillBlank(target.gender, from.gender),
            position = fillBlank(target.position, from.position),
            patientNationality = fillBlank(target.patientNationality, from.patientNationality),
            incidentDate = fillBlank(target.incidentDate, from.incidentDate),
            incidentTime = fillBlank(target.incidentTime, from.incidentTime),
            reportedBy = fillBlank(target.reportedBy, from.reportedBy),
            chiefComplaint = fillBlank(target.chiefComplaint, from.chiefComplaint),
            chiefSymptom = fillBlank(target.chiefSymptom, from.chiefSymptom),
            problemDescription = fillBlank(target.problemDescription, from.problemDescription),
            associatedSymptoms = fillBlank(target.associatedSymptoms, from.associatedSymptoms),
            investigations = fillBlank(target.investigations, from.investigations),
            exam = fillBlank(target.exam, from.exam),
            performedActions = fillBlank(target.performedActions, from.performedActions),
            pastHistory = fillBlank(target.pastHistory, from.pastHistory),
            allergies = fillBlank(target.allergies, from.allergies),
            currentMedications = fillBlank(target.currentMedications, from.currentMedications),
            circulation_pulse_per_min = fillBlank(target.circulation_pulse_per_min, from.circulation_pulse_per_min),
            circulation_systole = fillBlank(target.circulation_systole, from.circulation_systole),
            circulation_diastole = fillBlank(target.circulation_diastole, from.circulation_diastole),
            breathing_num_breaths_per_min = fillBlank(target.breathing_num_breaths_per_min, from.breathing_num_breaths_per_min),
            breathing_oxygen_saturation = fillBlank(target.breathing_oxygen_saturation, from.breathing_oxygen_saturation),
            expose_temperature_measured_mouth = fillBlank(target.expose_temperature_measured_mouth, from.expose_temperature_measured_mouth),
            avpu = fillBlank(target.avpu, from.avpu),
            treatment = fillBlank(target.treatment, from.treatment),
            notes = fillBlank(target.notes, from.notes),
            performed_actions_time = fillBlank(target.performed_actions_time, from.performed_actions_time),
            mewsScore = fillBlank(target.mewsScore, from.mewsScore),
        )
    }

    private fun enrich(summary: MedicalSummary, user: UserProfile?): MedicalSummary {
        // "Ana" with no last name gives "Ana"; both names missing gives "", which becomes null.
        val reporter = user?.let { listOfNotNull(it.firstName, it.lastName).joinToString(" ").trim() }
            ?.takeIf { it.isNotBlank() }
        // First non-blank of field and fallback, or null.
        fun pickValue(field: String?, fallback: String?) =
            field?.takeIf { it.isNotBlank() } ?: fallback?.takeIf { it.isNotBlank() }
        return summary.copy(
            shipName = pickValue(summary.shipName, user?.shipName),
            shipCallSign = pickValue(summary.shipCallSign, user?.callSign),
            shipSatellitePhone = pickValue(summary.shipSatellitePhone, user?.satellitePhone),
            medicineChestType = pickValue(summary.medicineChestType, user?.medicineChest),
            patientCompany = pickValue(summary.patientCompany, user?.company),
            patientEmail = pickValue(summary.patientEmail, user?.email),
            patientUtc = pickValue(summary.patientUtc, utcOffsetLabel()),
            date = pickValue(summary.date, todayDate()),
            preparedBy = pickValue(summary.preparedBy, reporter),
            incidentTime = pickValue(summary.incidentTime, nowTime()),
        )
    }

    private fun todayDate(): String =
        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())

    private fun nowTime(): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

    private fun utcOffsetLabel(): String {
        // The offset is taken at the current instant, so it includes daylight saving. For example,
        // -210 minutes gives sign "-" and abs 210, producing "UTC-03:30".
        val minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
        val sign = if (minutes >= 0) "+" else "-"
        // The absolute value keeps the hours and minutes positive, because integer division and
        // remainder of a negative number would also be negative.
        val absolute = abs(minutes)
        return "UTC$sign%02d:%02d".format(absolute / 60, absolute % 60)
    }

    internal fun portCode(port: PortRecord): String =
        port.unlocode?.takeIf { it.isNotBlank() } ?: port.name

    companion object {
        // Length of one recorded segment before rotation.
        private const val SEGMENT_SECONDS = 5

        /** Formats a fix as "lat, lon" for the location field. */
        internal fun formatLocation(onResult: (String) -> Unit, location: Location) {
            // Locale.US forces a dot as the decimal separator; a comma separator would break the
            // split on "," in parseCoords.
            val lat = String.format(Locale.US, "%.5f", location.latitude)
            val lon = String.format(Locale.US, "%.5f", location.longitude)
            onResult("$lat, $lon")
        }

        // ── ETA source: "lat, lon" from the location field ──

        internal fun parseCoords(raw: String?): Pair<Double, Double>? {
            val parts = raw?.split(",")?.map { it.trim() }
            // Only exactly two comma-separated numbers are accepted, e.g. "12.5, -3.25" gives (12.5,
            // -3.25). There is no range check on latitude or longitude.
            if (parts == null || parts.size != 2) return null
            val lat = parts[0].toDoubleOrNull() ?: return null
            val lon = parts[1].toDoubleOrNull() ?: return null
            return lat to lon
        }

        // Great-circle distance in nautical miles divided by the speed in knots gives hours.
        internal fun buildEta(from: Pair<Double, Double>?, port: PortRecord, speedKn: Int?): String? {
            // A missing or non-positive speed yields no ETA rather than dividing by zero.
            if (from == null || speedKn == null || speedKn <= 0) return null
            val km = haversineKm(from.first, from.second, port.lat, port.lon)
            // Dividing km by 1.852 gives nautical miles, and dividing by knots gives hours. For
            // example, 185.2 km at 10 kn is 100 nm, which is 10 h, shown as "~10 h".
            return formatEta(km / 1.852 / speedKn)
        }

        private fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            fun rad(d: Double) = d * Math.PI / 180.0
            val dLat = rad(lat2 - lat1)
            val dLon = rad(lon2 - lon1)
            val sinLat = sin(dLat / 2.0)
            val cosProduct = cos(rad(lat1)) * cos(rad(lat2))
            val sinLon = sin(dLon / 2.0)
            // 12742 km = Earth's mean diameter.
            return 12742.0 * asin(sqrt(sinLat * sinLat + cosProduct * (sinLon * sinLon)))
        }

        private fun formatEta(hours: Double): String {
            if (hours < 1.0) {
                // Under an hour, rounds to whole minutes with a floor of 1, so 0.004 h (0.24 min)
                // shows "~1 min".
                return "~${maxOf(1, Math.round(hours * 60.0).toInt())} min"
            }
            if (hours < 24.0) {
                var h = hours.toInt()
                var m = Math.round((hours - h) * 60.0).toInt()
                // Rounding can reach a full hour, e.g. 2.999 h gives h = 2 and m = round(59.94) = 60,
                // which becomes "~3 h".
                if (m == 60) {
                    h++
                    m = 0
                }
                return if (m > 0) "~$h h $m min" else "~$h h"
            }
            // From 24 h upward, whole days are rounded, so 30 h (1.25 days) shows "~1 days".
            return "~${Math.round(hours / 24.0).toInt()} days"
        }

        // Last known fix from an enabled provider, otherwise one fresh update; null on failure.
        internal fun fetchLocation(context: Context, onResult: (String?) -> Unit) {
            try {
                val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                    .filter { manager.isProviderEnabled(it) }
                if (providers.isEmpty()) {
                    onResult(null)
                    return
                }
                // GPS is tried first. A last known fix is used as is, whatever its age.
                val last = providers.firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
                if (last != null) {
                    formatLocation(onResult, last)
                    return
                }
                // The listener removes itself so only one fix is delivered.
                manager.requestSingleUpdate(providers.first(), FetchLocationListener(manager, onResult), Looper.getMainLooper())
            } catch (e: Exception) {
                onResult(null)
            }
        }

        fun factory(
            aiRepository: AiRepository,
            authRepository: AuthRepository,
            recorder: SegmentedAudioRecorder,
            context: Context,
            isOnline: StateFlow<Boolean>,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked because create is generic in T, yet always returns this
                // class.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    NoteTakerViewModel(aiRepository, authRepository, recorder, context, isOnline) as T
            }
    }
}
