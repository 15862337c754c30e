/*
 * Runs a medical report form: on creation it starts from one of four sources in ConversationStore
 * (a report in progress, a seed from the conversation, a restorable draft, or a fresh AI
 * extraction of the conversation). It fills blank fields from the user profile and asks
 * ReportScoreEngine to rate fields. All screen state sits in one MutableStateFlow that each step
 * replaces, either with a copy or with a new ReportUiState. Edits come in through updateSummary,
 * which mirrors them into the store and re-rates only the fields that changed. PDF download and
 * email calls move status through GENERATING_PDF or EMAIL_SENDING and back to READY.
 */
package eu.lanlaren.app.ui.report

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import eu.lanlaren.app.data.model.ai.MedicalSummary
import eu.lanlaren.app.data.model.ai.PortRecord
import eu.lanlaren.app.data.model.auth.UserProfile
import eu.lanlaren.app.data.repository.AiRepository
import eu.lanlaren.app.data.repository.AuthRepository
import eu.lanlaren.app.ui.store.ConversationStore
import eu.lanlaren.app.util.Result

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Holds the Context only for the content resolver and the FileProvider URI in savePdfToDownloads;
 * isOnline drives the retry of failed ratings set up in init.
 */
class ReportViewModel(
    private val aiRepository: AiRepository,
    private val authRepository: AuthRepository,
    private val context: Context,
    private val isOnline: StateFlow<Boolean>,
) : ViewModel() {

    /**
     * Every change replaces the whole value: most use copy so other fields survive, but starting a
     * report builds a new ReportUiState, which resets every field to its default.
     */
    private val _uiState = MutableStateFlow(ReportUiState())
    val uiState: StateFlow<ReportUiState> = _uiState

    /**
     * A buffered channel holds each saved-PDF Uri until the screen collects it, and receiveAsFlow
     * hands each Uri to a single collector once, unlike a StateFlow that would replay it.
     */
    private val _openPdfEvent = Channel<Uri>(Channel.BUFFERED)
    val openPdfEvent: Flow<Uri> = _openPdfEvent.receiveAsFlow()

    /**
     * Owns the per-field rating AI judges.
     */
    val scoreEngine = ReportScoreEngine(
        ai = aiRepository,
        scope = viewModelScope,
        officerLanguageProvider = { authRepository.cachedProfile()?.language ?: "en" },
        languageChanged = authRepository.languageChanged,
    )

    /**
     * consumeSeed is called before the branch, so it runs on every creation even when an existing
     * report wins. The branch order sets the precedence: existing report, then seed, then draft,
     * then extraction.
     */
    init {
        val existingReport = ConversationStore.currentReport()
        val seeded = ConversationStore.consumeSeed()
        val draft = ConversationStore.restorableDraft()
        if (existingReport != null) {
            // Reopening a report that was already being worked on: restore it
            // as-is instead of running a fresh extraction.
            resumeSummary(existingReport)
        } else if (seeded != null) {
            // Seeded directly from the finished hailing conversation: skip extraction.
            seedSummary(seeded)
        } else if (draft != null) {
            // An unfinished on-device draft exists: offer to resume it rather
            // than auto-extracting a fresh report.
            _uiState.value = ReportUiState(resumableDraft = draft)
        } else {
            extractSummary()
        }
        // Connectivity returning: retry any rating jobs that failed while offline.
        viewModelScope.launch {
            // A StateFlow delivers its current value first and then only changed values, so this
            // retries once at start if already online and again on each false-to-true switch; the
            // summary passed may be null.
            isOnline.filter { it }.collect { scoreEngine.retryFailed(_uiState.value.summary) }
        }
    }

    /** Restore the restorable draft into the store and the form. */
    fun resumeDraft() {
        // Does nothing unless a draft was offered in the state by init.
        val draft = _uiState.value.resumableDraft ?: return
        ConversationStore.restore(draft)
        val summary = draft.summary
        if (summary != null) {
            // resumeSummary builds a fresh state, which also drops resumableDraft.
            resumeSummary(summary)
        } else {
            // The draft has no summary yet — start fresh.
            _uiState.value = _uiState.value.copy(resumableDraft = null)
            extractSummary()
        }
    }

    /** Throw the restorable draft away and start over. */
    fun discardDraft() {
        // The store is cleared before extractSummary reads its conversation, so extraction runs on
        // whatever the cleared store holds.
        ConversationStore.clear()
        _uiState.value = _uiState.value.copy(resumableDraft = null)
        extractSummary()
    }

    /**
     * Discard the current form entirely, reset all ratings and run a fresh
     * extraction.
     */
    fun startNewReport() {
        // Unlike discardDraft, this also resets the score engine so ratings from the old form are
        // dropped.
        ConversationStore.clear()
        scoreEngine.reset()
        extractSummary()
    }

    /**
     * Restores the summary without enrich and schedules ratings at once; the profile fetch only
     * updates cruiseSpeedKnots. A getMe result other than Success falls back to the cached
     * profile.
     */
    private fun resumeSummary(existing: MedicalSummary) {
        _uiState.value = ReportUiState(status = ReportStatus.READY, summary = existing)
        scoreEngine.scheduleAll(existing)
        viewModelScope.launch {
            val fresh = (authRepository.getMe() as? Result.Success)?.data
                ?: authRepository.cachedProfile()
            _uiState.value = _uiState.value.copy(cruiseSpeedKnots = fresh?.cruiseSpeedKnots)
        }
    }

    /**
     * The form shows the seed at once, but ratings wait until enrichment finishes, so they judge
     * the filled-in summary.
     */
    private fun seedSummary(seed: MedicalSummary) {
        _uiState.value = ReportUiState(status = ReportStatus.READY, summary = seed)
        // Re-enrich in background in case the profile has fields the seed lacks.
        viewModelScope.launch {
            val fresh = (authRepository.getMe() as? Result.Success)?.data
                ?: authRepository.cachedProfile()
            // Edits made while the profile loads are kept; only what is still blank is filled.
            val enriched = enrich(_uiState.value.summary ?: seed, fresh)
            _uiState.value = _uiState.value.copy(summary = enriched, cruiseSpeedKnots = fresh?.cruiseSpeedKnots)
            scoreEngine.scheduleAll(enriched)
        }
    }

    /**
     * The conversation is captured before the coroutine starts, so later store changes do not
     * alter this extraction. The state is then reset to EXTRACTING, which clears any earlier
     * summary and error.
     */
    private fun extractSummary() {
        val currentConversation = ConversationStore.conversation.value
        viewModelScope.launch {
            _uiState.value = ReportUiState(status = ReportStatus.EXTRACTING)
            // With no conversation there is nothing to extract: the form becomes an empty summary
            // filled only from the profile and the clock.
            if (currentConversation.isEmpty()) {
                val fresh = (authRepository.getMe() as? Result.Success)?.data
                    ?: authRepository.cachedProfile()
                val blank = enrich(MedicalSummary(), fresh)
                _uiState.value = ReportUiState(status = ReportStatus.READY, summary = blank, cruiseSpeedKnots = fresh?.cruiseSpeedKnots)
                scoreEngine.scheduleAll(blank)
                return@launch
            }
            when (val result = aiRepository.extract(currentConversation)) {
                is Result.Success -> {
                    // Fetch fresh profile so ship/patient fields are enriched.
                    val fresh = (authRepository.getMe() as? Result.Success)?.data
                        ?: authRepository.cachedProfile()
                    val enriched = enrich(result.data, fresh)
                    _uiState.value = ReportUiState(status = ReportStatus.READY, summary = enriched, cruiseSpeedKnots = fresh?.cruiseSpeedKnots)
                    scoreEngine.scheduleAll(enriched)
                }
                is Result.Error -> _uiState.value = _uiState.value.copy(
                    status = ReportStatus.READY,
                    summary = _uiState.value.summary ?: MedicalSummary(),
                    errorMessage = result.message,
                )
                is Result.Loading -> Unit
            }
        }
    }

    /**
     * Returns the AI value when it is not blank, otherwise the profile value
     * when that is not blank, otherwise null.
     */
    private fun pickValue(aiValue: String?, profileValue: String?): String? = when {
        // Blank counts as missing, so pickValue("  ", "Aurora") gives "Aurora" and pickValue(null,
        // "") gives null rather than an empty string.
        !aiValue.isNullOrBlank() -> aiValue
        !profileValue.isNullOrBlank() -> profileValue
        else -> null
    }

    /**
     * Fill ship, patient, and prepared-by fields from the user profile, but
     * only where the AI left the field blank.
     */
    private fun enrich(summary: MedicalSummary, user: UserProfile?): MedicalSummary {
        // Joins whichever names exist: firstName "Ana" and lastName null give "Ana"; both null
        // give "", which takeIf turns into null.
        val doctorName = user?.let {
            listOfNotNull(it.firstName, it.lastName).joinToString(" ").trim().takeIf(String::isNotBlank)
        }

        // Profile and clock values only fill fields that pickValue finds blank, so enriching an
        // already enriched summary changes nothing that has a value.
        return summary.copy(
            shipName = pickValue(summary.shipName, user?.shipName),
            shipCallSign = pickValue(summary.shipCallSign, user?.callSign),
            shipSatellitePhone = pickValue(summary.shipSatellitePhone, user?.satellitePhone),
            medicineChestType = pickValue(summary.medicineChestType, user?.medicineChest),
            patientCompany = pickValue(summary.patientCompany, user?.company),
            patientEmail = pickValue(summary.patientEmail, user?.email),
            // Device UTC offset, date and time only fill what the AI left blank.
            patientUtc = pickValue(summary.patientUtc, utcOffsetLabel()),
            date = pickValue(summary.date, todayDate()),
            preparedBy = pickValue(summary.preparedBy, doctorName),
            incidentTime = pickValue(summary.incidentTime, nowTime()),
        )
    }

    /**
     * Builds a new formatter each call, using the device's default locale and time zone.
     */
    private fun todayDate(): String =
        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())

    private fun nowTime(): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

    /** Current device-local UTC offset, e.g. "UTC+01:00" / "UTC-04:30". */
    private fun utcOffsetLabel(): String {
        // getOffset counts daylight saving at the current instant. For example, -16200000 ms gives
        // -270 minutes, sign "-", and abs gives 270, so 270/60=4 and 270%60=30, giving
        // "UTC-04:30"; taking abs first keeps the minutes from going negative.
        val offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
        val sign = if (offsetMinutes >= 0) "+" else "-"
        val absolute = abs(offsetMinutes)
        return "UTC%s%02d:%02d".format(sign, absolute / 60, absolute % 60)
    }

    fun updateSummary(summary: MedicalSummary) {
        // The previous summary is read before the overwrite so that rescoreChangedFields can diff
        // the old summary against the new one.
        val previous = _uiState.value.summary
        _uiState.value = _uiState.value.copy(summary = summary)
        // Mirror edits into the store so an in-progress report survives
        // leaving and re-entering the screen.
        ConversationStore.setCurrentReport(summary)
        // Re-judge only the fields a doctor actually changed.
        rescoreChangedFields(previous, summary)
    }

    /**
     * Fields are compared with equals, so a value replaced by an equal one triggers no rating.
     */
    private fun rescoreChangedFields(previous: MedicalSummary?, current: MedicalSummary) {
        if (previous == null) {
            // No earlier summary — judge the whole form once.
            scoreEngine.scheduleAll(current)
            return
        }
        // A chief symptom or complaint change re-judges the pathway cells together.
        if (previous.chiefSymptom != current.chiefSymptom ||
            previous.chiefComplaint != current.chiefComplaint
        ) {
            scoreEngine.schedulePathwayJudges(current)
        } else if (previous.problemDescription != current.problemDescription) {
            // Prose edits only re-judge the problem cell.
            scoreEngine.schedule(ReportField.PROBLEM, current)
        }
        if (previous.associatedSymptoms != current.associatedSymptoms) {
            scoreEngine.schedule(ReportField.ASSOCIATED_SYMPTOMS, current)
        }
        if (previous.pastHistory != current.pastHistory) {
            scoreEngine.schedule(ReportField.PAST_MEDICAL_HISTORY, current)
        }
        if (previous.allergies != current.allergies) {
            scoreEngine.schedule(ReportField.ALLERGIES, current)
        }
        if (previous.currentMedications != current.currentMedications) {
            scoreEngine.schedule(ReportField.MEDICATIONS, current)
        }
        // A temperature change also re-judges the investigations cell.
        if (previous.investigations != current.investigations ||
            previous.expose_temperature_measured_mouth !=
            current.expose_temperature_measured_mouth
        ) {
            scoreEngine.schedule(ReportField.INVESTIGATIONS, current)
        }
        if (previous.exam != current.exam) {
            scoreEngine.schedule(ReportField.PHYSICAL_EXAMINATION, current)
        }
        // Any vital sign change re-judges the vitals cell.
        if (previous.expose_temperature_measured_mouth !=
            current.expose_temperature_measured_mouth ||
            previous.circulation_pulse_per_min != current.circulation_pulse_per_min ||
            previous.circulation_systole != current.circulation_systole ||
            previous.breathing_num_breaths_per_min != current.breathing_num_breaths_per_min ||
            previous.breathing_oxygen_saturation != current.breathing_oxygen_saturation ||
            previous.avpu != current.avpu
        ) {
            scoreEngine.schedule(ReportField.VITAL_SIGNS, current)
        }
    }

    /**
     * A plain pass-through that suspends in the caller's scope; results and errors come straight
     * from the repository.
     */
    suspend fun searchPorts(query: String): Result<List<PortRecord>> = aiRepository.searchPorts(query)

    suspend fun nearestPorts(lat: Double, lon: Double): Result<List<PortRecord>> =
        aiRepository.nearestPorts(lat, lon)

    /**
     * Uses the summary as it is at call time, so later edits are not in this PDF; returns without
     * any state change when there is no summary.
     */
    fun downloadPdf(template: String = "marina") {
        val summary = _uiState.value.summary ?: return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(status = ReportStatus.GENERATING_PDF, errorMessage = null)
            when (val result = aiRepository.generatePdf(summary, template)) {
                is Result.Success -> {
                    // A null Uri means saving failed, and the user sees the fixed "Failed to save
                    // PDF" message instead of an open event.
                    val pdfUri = savePdfToDownloads(result.data)
                    if (pdfUri != null) {
                        _uiState.value = _uiState.value.copy(status = ReportStatus.READY)
                        _openPdfEvent.trySend(pdfUri)
                    } else {
                        _uiState.value = _uiState.value.copy(status = ReportStatus.READY, errorMessage = "Failed to save PDF")
                    }
                }
                is Result.Error -> _uiState.value = _uiState.value.copy(status = ReportStatus.READY, errorMessage = result.message)
                is Result.Loading -> Unit
            }
        }
    }

    /**
     * On success the status stays EMAIL_SENT with the message until dismissEmailSuccess resets it.
     */
    fun emailPdf(template: String = "marina") {
        val summary = _uiState.value.summary ?: return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(status = ReportStatus.EMAIL_SENDING, errorMessage = null)
            when (val result = aiRepository.emailPdf(summary, template)) {
                is Result.Success -> _uiState.value = _uiState.value.copy(
                    status = ReportStatus.EMAIL_SENT,
                    emailSuccessMessage = result.data,
                )
                is Result.Error -> _uiState.value = _uiState.value.copy(status = ReportStatus.READY, errorMessage = result.message)
                is Result.Loading -> Unit
            }
        }
    }

    /** Dismisses the error banner. */
    fun clearError() {
        // Also forces status to READY, whatever operation set it.
        _uiState.value = _uiState.value.copy(status = ReportStatus.READY, errorMessage = null)
    }

    fun dismissEmailSuccess() {
        _uiState.value = _uiState.value.copy(status = ReportStatus.READY, emailSuccessMessage = null)
    }

    /**
     * Any exception while inserting or writing is caught and turned into null, which downloadPdf
     * reports as a save failure.
     */
    private fun savePdfToDownloads(bytes: ByteArray): Uri? = try {
        // From Android Q the file goes through MediaStore: IS_PENDING 1 keeps the entry hidden
        // from other apps while the bytes are written, and setting it back to 0 publishes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "marina_medical_report.pdf")
                put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            val pdfUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            if (pdfUri != null) {
                resolver.openOutputStream(pdfUri)?.use { it.write(bytes) }
                values.clear()
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                resolver.update(pdfUri, values, null, null)
            }
            pdfUri
        } else {
            // Before Q the report is written straight into the public Downloads folder under a
            // fixed name, replacing any earlier copy there. It is then shared through a
            // FileProvider whose authority must match the packageName.fileprovider entry declared
            // for the app.
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(downloadDir, "marina_medical_report.pdf")
            file.outputStream().use { it.write(bytes) }
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        }
    } catch (e: Exception) {
        null
    }

    companion object {
        /**
         * The factory captures the four dependencies and ignores modelClass, so it builds a
         * ReportViewModel whatever class is asked for; the unchecked cast fails only when T is
         * used as another type.
         */
        fun factory(
            aiRepository: AiRepository,
            authRepository: AuthRepository,
            context: Context,
            isOnline: StateFlow<Boolean>,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ReportViewModel(aiRepository, authRepository, context, isOnline) as T
        }
    }
}
