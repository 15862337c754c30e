package eu.lanlaren.app.ui.report

import eu.lanlaren.app.data.model.ai.AllergyScoreRequest
import eu.lanlaren.app.data.model.ai.AssociatedSymptomsScoreRequest
import eu.lanlaren.app.data.model.ai.InvestigationScoreRequest
import eu.lanlaren.app.data.model.ai.MedicalSummary
import eu.lanlaren.app.data.model.ai.MedicationScoreRequest
import eu.lanlaren.app.data.model.ai.PastMedicalHistoryScoreRequest
import eu.lanlaren.app.data.model.ai.PhysicalExaminationScoreRequest
import eu.lanlaren.app.data.model.ai.ProblemScoreRequest
import eu.lanlaren.app.data.model.ai.SectionScoreResponse
import eu.lanlaren.app.data.model.ai.VitalSignsScoreRequest
import eu.lanlaren.app.data.repository.AiRepository
import eu.lanlaren.app.util.Result
import java.util.Calendar
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.update

/**
 * Owns the per-field AI Judge state — the score, the guidance, the loading flag, the failure
 * flag, and the cancellable debounce job each scorable field spawns. A field reads just its own row
 * via [score]/[isLoading]/[didFail].
 *
 * The scorer returns its guidance in English; when the officer's language is not English this engine
 * translates that guidance via [AiRepository.translate]. Translations are cached per distinct guidance
 * text and the raw [FieldScore.suggestion] is kept untouched. The score is stored immediately; the
 * translated guidance is added once the translation arrives.
 *
 * @param officerLanguageProvider supplies the officer's CURRENT tag, read fresh at translate time.
 * @param languageChanged emits once per language change so the guidance is re-scored in the new language.
 */
class ReportScoreEngine(
    private val ai: AiRepository,
    private val scope: CoroutineScope,
    private val officerLanguageProvider: () -> String = { "en" },
    languageChanged: Flow<Unit> = emptyFlow()
) {

    /**
     * The officer's CURRENT chosen language, read fresh whenever scorer guidance is translated so an
     * in-flight translation targets the language selected at that moment.
     */
    private val officerLanguage: String get() = officerLanguageProvider()

    /** Translations of English guidance, keyed by the English text; cleared on [reset]. */
    private val translationCache = mutableMapOf<String, String>()

    /** Parent of the guidance translations still running, so [reset] can cancel them. */
    private val translations = SupervisorJob(scope.coroutineContext[Job])

    init {
        scope.launch {
            // Collects for the lifetime of scope. Each emission clears all state and may re-score
            // everything.
            languageChanged.collect { languageDidChange() }
        }
    }

    /**
     * Clears all judging state; if anything had been scored, re-scores the last summary so every
     * field's guidance follows the new language.
     */
    private fun languageDidChange() {
        // reset() clears lastSummary, so the summary is captured first. Re-scoring happens only if
        // something had been scored; otherwise the state is just cleared.
        val summary = lastSummary
        if (_scores.value.isNotEmpty() && summary != null) { reset(); scheduleAll(summary) } else reset()
    }

    private val _scores = MutableStateFlow<Map<ReportField, FieldScore>>(emptyMap())
    val scores: StateFlow<Map<ReportField, FieldScore>> = _scores.asStateFlow()

    private val _loading = MutableStateFlow<Set<ReportField>>(emptySet())
    val loading: StateFlow<Set<ReportField>> = _loading.asStateFlow()

    /**
     * Fields whose last score call failed on every attempt. The field reads [didFail] to show a retry
     * affordance. Cleared when a score lands, when the field becomes blank, or when [reset] runs.
     */
    private val _failed = MutableStateFlow<Set<ReportField>>(emptySet())
    val failed: StateFlow<Set<ReportField>> = _failed.asStateFlow()

    /**
     * Publishes [fs] for [field]. When the officer's language is not English, the guidance is
     * translated (from the cache, or in the background) into the score's translated guidance.
     */
    private fun store(field: ReportField, fs: FieldScore) {
        _scores.update { it + (field to fs) }
        val suggestion = fs.suggestion
        // The raw score is published before any translation, so the field never waits on the
        // translation.
        if (suggestion.isNullOrBlank() || officerLanguage == "en") return
        val cached = translationCache[suggestion]
        if (cached == null) {
            scope.launch(translations) {
                // A failed translation leaves the English guidance showing and caches nothing, so
                // the next store() of that text tries again.
                val translated = (ai.translate(suggestion, "en", officerLanguage) as? Result.Success)?.data
                    ?: return@launch
                // Cached even when it is no longer applied, so a later store() of the same English
                // text is translated at once.
                translationCache[suggestion] = translated
                // Only apply it if the field still shows the guidance that was translated.
                val current = _scores.value[field]
                // Guards against the field having been re-scored or made blank while the
                // translation was running. Then the result only stays in the cache; a reset
                // cancels the translation instead.
                if (current != null && current.suggestion == suggestion) {
                    _scores.update { it + (field to current.copy(suggestionTranslated = translated)) }
                }
            }
            return
        }
        // On a cache hit the score is published twice: first untranslated, then straight away with
        // the cached translation.
        _scores.update { it + (field to fs.copy(suggestionTranslated = cached)) }
    }

    // These read the current snapshot. Observe the StateFlows to react to changes.
    fun score(field: ReportField): FieldScore? = _scores.value[field]
    fun isLoading(field: ReportField): Boolean = field in _loading.value
    fun didFail(field: ReportField): Boolean = field in _failed.value

    private var retryJob: Job? = null

    /**
     * Re-run every [didFail] field against [summary], falling back to [lastSummary]; a no-op if neither
     * exists or nothing failed. The fields are re-scheduled one after another in a single [retryJob],
     * which replaces any previous retry batch.
     */
    fun retryFailed(summary: MedicalSummary? = null) {
        val current = summary ?: lastSummary ?: return
        // Snapshot of the failed fields taken now. Fields that fail after this call are not in
        // this batch.
        val toRetry = _failed.value.toList()
        if (toRetry.isEmpty()) return
        // Cancelling the batch stops the remaining re-schedules only. Fields already handed to
        // schedule() keep their own jobs.
        retryJob?.cancel()
        retryJob = scope.launch {
            // Wait once before re-scoring, then stagger the fields.
            delay(RETRY_SETTLE_MS)
            for (field in toRetry) {
                if (!isActive) break
                schedule(field, current)
                delay(RETRY_STAGGER_MS)
            }
        }
    }

    /**
     * The quality of a single field:
     * [Known] = its percent (the AI score, or 0 if the text wasn't scorable or the field is blank);
     * [Unknown] = the call failed, or a score is still pending for a field with content.
     */
    sealed interface FieldQuality {
        data class Known(val value: Int) : FieldQuality
        object Unknown : FieldQuality
    }

    /** Quality of field [f] against [summary], derived from the current state. */
    fun fieldQuality(f: RField, summary: MedicalSummary): FieldQuality {
        val field = ReportField.scorerForLabel(f.label)
        if (field == null) {
            // No judge for this field: 100 if filled in, else 0.
            return FieldQuality.Known(if (!f.value(summary).isNullOrBlank()) 100 else 0)
        }
        // Failure wins over any score. A field stays Unknown while it is being retried, until a
        // score lands.
        if (field in _failed.value) return FieldQuality.Unknown
        // A blank-field placeholder (scorable = false) counts as Known(0), so it lowers the
        // average instead of being left out.
        _scores.value[field]?.let { fs ->
            return if (fs.scorable && fs.score != null) FieldQuality.Known(fs.score.roundToInt())
                   else FieldQuality.Known(0)
        }
        // No score yet: Known(0) only if the field is genuinely empty, else inconclusive (Unknown).
        return if (hasContent(field, summary)) FieldQuality.Unknown else FieldQuality.Known(0)
    }

    /** An aggregate quality: the average of the [FieldQuality.Known] fields (`null` if none), how many are known, and the total. */
    data class Quality(val value: Int?, val known: Int, val total: Int) {
        val unchecked: Int get() = total - known
        val isComplete: Boolean get() = unchecked == 0
    }

    /** Quality of a section. "Vital Signs" uses the single VITAL_SIGNS score; other sections average their fields. */
    fun sectionQuality(s: RSection, summary: MedicalSummary): Quality =
        if (s.title == "Vital Signs") {
            // Failed or pending vitals give value null with 0 of 1 known. A non-scorable vitals
            // score is also treated as unknown here, unlike fieldQuality.
            if (ReportField.VITAL_SIGNS in _failed.value) Quality(null, 0, 1)
            else _scores.value[ReportField.VITAL_SIGNS]
                ?.let { if (it.scorable && it.score != null) Quality(it.score.roundToInt(), 1, 1) else null }
                ?: Quality(null, 0, 1)
        } else quality(s.fields, summary)

    /** Whole-report quality over every field of every tab; Unknown fields are left out of the average and count toward [Quality.unchecked]. */
    fun overallQuality(summary: MedicalSummary): Quality =
        quality(reportTabs.flatMap { tab -> tab.sections.flatMap { it.fields } }, summary)

    private fun quality(fields: List<RField>, summary: MedicalSummary): Quality {
        val children = fields.map { fieldQuality(it, summary) }
        val known = children.filterIsInstance<FieldQuality.Known>()
        // Example: Known 100 and 45 give 72.5, which rounds to 73. Unknown fields count only in
        // total.
        val avg = if (known.isEmpty()) null else (known.sumOf { it.value }.toDouble() / known.size).roundToInt()
        return Quality(avg, known.size, fields.size)
    }

    /** Schedule every [ReportField] against [summary]. */
    fun scheduleAll(summary: MedicalSummary) {
        // Blank fields get their placeholder at once, with no call.
        ReportField.values().forEach { schedule(it, summary) }
    }

    private var lastSummary: MedicalSummary? = null

    /** Cancel all pending scoring, retries and translations and drop every score, flag, the last summary and the translation cache. */
    fun reset() {
        jobs.values.forEach { it.cancel() }
        jobs.clear()
        retryJob?.cancel()
        translations.cancelChildren()
        _scores.value = emptyMap()
        _loading.value = emptySet()
        _failed.value = emptySet()
        lastSummary = null
        translationCache.clear()
    }

    // ── Pathway-dependent judges ─────────────────────────────────────────────────────────────────────
    /** The scorers whose requests carry the pathway (chief symptom). */
    private val pathwayDependent = listOf(
        ReportField.PROBLEM, ReportField.ASSOCIATED_SYMPTOMS, ReportField.PAST_MEDICAL_HISTORY,
        ReportField.INVESTIGATIONS, ReportField.PHYSICAL_EXAMINATION
    )

    /** Re-score ONLY the pathway-dependent fields, e.g. once the pathway is known. */
    fun schedulePathwayJudges(summary: MedicalSummary) {
        // Allergies, medications and vital signs are left as they are, since their requests carry
        // no pathway.
        pathwayDependent.forEach { schedule(it, summary) }
    }

    // ── Internals ────────────────────────────────────────────────────────────────────────────────────
    private val jobs = mutableMapOf<ReportField, Job>()

    fun schedule(field: ReportField, summary: MedicalSummary) {
        // Cancelling first means a blank-field update also stops a pending or in-flight call for
        // the old text.
        jobs[field]?.cancel()
        // Set even for blank fields, so language changes and retries use the newest summary.
        lastSummary = summary
        // VITAL_SIGNS always has content, so it is always sent, even with every reading null.
        if (!hasContent(field, summary)) {
            // Neutral, non-scorable placeholder — no node call for blank input.
            store(field, FieldScore(false, null, defaultPrompt(field)))
            // A blank field is neither loading nor failed.
            _loading.update { it - field }
            _failed.update { it - field }
            return
        }
        // Loading is set before the debounce, so the field shows as loading during the wait as
        // well.
        _loading.update { it + field }
        // Text and context are read now, so the job scores the summary as it was at this call, not
        // at send time.
        val text = fieldText(field, summary)
        val chief = summary.chiefComplaint
        val pathway = summary.chiefSymptom
        val ctx = contextFrom(summary)
        jobs[field] = scope.launch {
            // Debounce: a newer schedule() for this field cancels this job while it waits.
            delay(1200L)
            if (!isActive) return@launch
            // Bounded retry around the call. If every attempt fails, the score is removed and the
            // field is marked failed so it can show its retry row.
            val result = callWithRetry(field, text, chief, pathway, ctx)
            // A cancelled job publishes nothing and leaves the loading flag alone. The schedule()
            // or reset() that cancelled it owns that flag from then on.
            if (!isActive) return@launch
            if (result != null) {
                store(field, FieldScore(result.scorable, result.score, result.suggestion, result.videoUrl))
                _failed.update { it - field }
            } else {
                // The score is removed, not kept stale, so fieldQuality reports Unknown and no
                // outdated guidance is shown.
                _scores.update { it - field }
                _failed.update { it + field }
            }
            _loading.update { it - field }
        }
    }

    private fun hasContent(field: ReportField, summary: MedicalSummary) = when (field) {
        // A chief complaint alone makes PROBLEM scorable, with an empty problem description as the
        // text.
        ReportField.PROBLEM -> !summary.problemDescription.isNullOrBlank() || !summary.chiefComplaint.isNullOrBlank()
        ReportField.VITAL_SIGNS -> true  // always scored
        ReportField.ASSOCIATED_SYMPTOMS -> !summary.associatedSymptoms.isNullOrBlank()
        ReportField.PAST_MEDICAL_HISTORY -> !summary.pastHistory.isNullOrBlank()
        ReportField.ALLERGIES -> !summary.allergies.isNullOrBlank()
        ReportField.MEDICATIONS -> !summary.currentMedications.isNullOrBlank()
        // Investigations and physical examination count as filled once a chief symptom or
        // complaint exists, even when their own text is empty. The request is then sent with empty
        // text.
        ReportField.INVESTIGATIONS -> !summary.chiefSymptom.isNullOrBlank() || !summary.chiefComplaint.isNullOrBlank()
        ReportField.PHYSICAL_EXAMINATION -> !summary.chiefSymptom.isNullOrBlank() || !summary.chiefComplaint.isNullOrBlank()
    }

    private fun fieldText(field: ReportField, summary: MedicalSummary) = when (field) {
        ReportField.PROBLEM -> summary.problemDescription.orEmpty()
        ReportField.ASSOCIATED_SYMPTOMS -> summary.associatedSymptoms.orEmpty()
        ReportField.PAST_MEDICAL_HISTORY -> summary.pastHistory.orEmpty()
        ReportField.ALLERGIES -> summary.allergies.orEmpty()
        ReportField.MEDICATIONS -> summary.currentMedications.orEmpty()
        // Only a null investigations falls back to performedActions. An empty string is sent as it
        // is.
        ReportField.INVESTIGATIONS -> summary.investigations ?: summary.performedActions.orEmpty()
        ReportField.PHYSICAL_EXAMINATION -> summary.exam.orEmpty()
        ReportField.VITAL_SIGNS -> ""   // not sent; vitals are scored from the raw readings (see call())
    }

    /** Non-scorable guidance prompt shown when a field is blank. */
    private fun defaultPrompt(field: ReportField) = when (field) {
        ReportField.PROBLEM -> "What is wrong, and when did it start?"
        ReportField.ASSOCIATED_SYMPTOMS -> "Any other symptoms?"
        ReportField.PAST_MEDICAL_HISTORY -> "Any past illnesses, surgeries or hospital stays?"
        ReportField.ALLERGIES -> "Any allergies?"
        ReportField.MEDICATIONS -> "What medicines do you take?"
        ReportField.INVESTIGATIONS -> "What tests did you do, and what did they show?"
        ReportField.PHYSICAL_EXAMINATION -> "What did you find when you examined the patient?"
        ReportField.VITAL_SIGNS -> "Record the patient's vital signs."
    }

    /**
     * Run the scoring call with bounded retry + jittered exponential backoff. Tries up to
     * [CALL_ATTEMPTS]; returns the first successful [SectionScoreResponse], or `null` once every
     * attempt has failed. Between attempts it waits [RETRY_BASE_MS] (doubling each time) plus 0–250 ms
     * of random jitter, so parallel field jobs don't retry in lockstep.
     */
    private suspend fun callWithRetry(
        field: ReportField, text: String, chief: String?, pathway: String?, ctx: ScoreContext
    ): SectionScoreResponse? {
        // With 3 attempts the waits are 800 then 1600 ms, plus up to 250 ms each. That adds
        // 2400–2900 ms of waiting before giving up.
        var backoffMs = RETRY_BASE_MS
        repeat(CALL_ATTEMPTS) { attempt ->
            val result = call(field, text, chief, pathway, ctx)
            if (result != null) return result
            if (attempt == CALL_ATTEMPTS - 1) return null   // exhausted—no wait after the last try
            // The jitter range is inclusive, 0 to 250 ms.
            delay(backoffMs + (0..250).random())
            backoffMs *= 2
        }
        // Reached only if CALL_ATTEMPTS is zero; otherwise the loop returns.
        return null
    }

    private suspend fun call(
        field: ReportField, text: String, chief: String?, pathway: String?,
        ctx: ScoreContext
    ): SectionScoreResponse? = when (field) {
        // Blank chief complaint or pathway is sent as null rather than as an empty string.
        ReportField.PROBLEM -> ai.scoreProblem(ProblemScoreRequest(text, chief.orNullIfBlank(), pathway.orNullIfBlank()))
        ReportField.ASSOCIATED_SYMPTOMS -> ai.scoreAssociatedSymptoms(
            AssociatedSymptomsScoreRequest(text, chief.orNullIfBlank(), pathway.orNullIfBlank())
        )
        ReportField.PAST_MEDICAL_HISTORY -> ai.scorePastMedicalHistory(
            PastMedicalHistoryScoreRequest(text, chief.orNullIfBlank(), pathway.orNullIfBlank())
        )
        ReportField.ALLERGIES -> ai.scoreAllergies(AllergyScoreRequest(text))
        ReportField.MEDICATIONS -> ai.scoreMedications(MedicationScoreRequest(text))
        // Investigations + Physical Exam are scored together with the patient/case context.
        ReportField.INVESTIGATIONS -> ai.scoreInvestigations(
            InvestigationScoreRequest(
                documentation = text,
                pathway = pathway.orNullIfBlank(),
                chiefComplaint = chief.orNullIfBlank(),
                temperatureCelsius = ctx.temperatureCelsius,
                gender = ctx.gender,
                age = ctx.age,
                caseSummary = ctx.caseSummary
            )
        )
        ReportField.PHYSICAL_EXAMINATION -> ai.scorePhysicalExamination(
            PhysicalExaminationScoreRequest(
                documentation = text,
                pathway = pathway.orNullIfBlank(),
                chiefComplaint = chief.orNullIfBlank(),
                gender = ctx.gender,
                age = ctx.age,
                caseSummary = ctx.caseSummary
            )
        )
        // Vital Signs: no record text; the readings come straight off the summary via [ctx].
        ReportField.VITAL_SIGNS -> ai.scoreVitalSigns(
            VitalSignsScoreRequest(
                temperatureCelsius = ctx.temperatureCelsius,
                respiratoryRate = ctx.respiratoryRate,
                pulse = ctx.pulse,
                systolic = ctx.systolic,
                spo2 = ctx.spo2,
                avpu = ctx.avpu
            )
        )
    }

    /**
     * The patient/case context sent alongside the field text, read off [MedicalSummary]. Blank values
     * become `null`.
     */
    private data class ScoreContext(
        val temperatureCelsius: String?,
        val gender: String?,
        val age: Int?,
        val caseSummary: String?,
        val pulse: String?,
        val systolic: String?,
        val respiratoryRate: String?,
        val spo2: String?,
        val avpu: String?
    )

    // With both texts present caseSummary is "description\nhistory". With neither it is null.
    private fun contextFrom(summary: MedicalSummary) = ScoreContext(
        temperatureCelsius = summary.expose_temperature_measured_mouth.orNullIfBlank(),
        gender = summary.gender.orNullIfBlank(),
        age = ageFrom(summary.dateOfBirth),
        // Problem description and past history, one per line.
        caseSummary = listOfNotNull(summary.problemDescription.orNullIfBlank(), summary.pastHistory.orNullIfBlank())
            .joinToString("\n").orNullIfBlank(),
        pulse = summary.circulation_pulse_per_min.orNullIfBlank(),
        systolic = summary.circulation_systole.orNullIfBlank(),
        respiratoryRate = summary.breathing_num_breaths_per_min.orNullIfBlank(),
        spo2 = summary.breathing_oxygen_saturation.orNullIfBlank(),
        avpu = summary.avpu.orNullIfBlank()
    )

    private fun String?.orNullIfBlank(): String? = this?.takeIf { it.isNotBlank() }

    /** Extract a 19xx/20xx year from the free-text dateOfBirth and derive an age. Returns null if no such
     * year is present or the age falls outside 0..130. Handles "2004", "06/1995", "1995-07-14", etc. */
    private fun ageFrom(dob: String?): Int? {
        // The first 19xx/20xx run in the text is used; "06/1995" gives 1995. Month and day are
        // ignored, so the age can be one above the exact age.
        val year = dob?.let { Regex("(19|20)\\d{2}").find(it)?.value?.toIntOrNull() } ?: return null
        val now = Calendar.getInstance().get(Calendar.YEAR)
        val age = now - year
        // A future year gives a negative age, which becomes null.
        return age.takeIf { it in 0..130 }
    }

    // Example with three failed fields: they are re-scheduled at 1500, 1900 and 2300 ms. Each then
    // waits its own 1200 ms debounce.
    private companion object {
        /** Total attempts for one scoring call (1 initial + retries). */
        const val CALL_ATTEMPTS = 3
        /** Base inter-attempt backoff; doubles each retry. */
        const val RETRY_BASE_MS = 800L
        /** Wait before a retry batch starts re-scoring the failed fields. */
        const val RETRY_SETTLE_MS = 1_500L
        /** Pause between successive per-field re-scores in a retry batch. */
        const val RETRY_STAGGER_MS = 400L
    }
}

/**
 * The report is organised as TABS, each holding SECTIONS that group related fields.
 */
internal val reportTabs: List<RTab> = listOf(
    RTab(
        "Patient", listOf(
            RSection(
                "Patient Information", listOf(
                    RField("First Name") { it.patientFirstName },
                    RField("Last Name") { it.patientLastName },
                    RField("Date of Birth") { it.dateOfBirth },
                    RField("Gender") { it.gender },
                    RField("Nationality") { it.patientNationality },
                )
            ),
            RSection(
                "Vessel Information", listOf(
                    RField("Ship Name") { it.shipName },
                    RField("Call Sign") { it.shipCallSign },
                    RField("Satellite Phone") { it.shipSatellitePhone },
                    RField("Medicine Chest") { it.medicineChestType },
                    RField("Shipping Company") { it.patientCompany },
                    RField("Contact Email") { it.patientEmail },
                    RField("Location") { it.location },
                    RField("Destination Port") { it.destination },
                    RField("ETA — Destination Port") { it.etaDestination },
                    RField("Nearest Port") { it.nearestPort },
                    RField("ETA — Nearest Port") { it.etaNearestPort },
                )
            ),
            RSection(
                "Report Information", listOf(
                    RField("Date") { it.date },
                    RField("Time") { it.incidentTime },
                    RField("UTC Timezone") { it.patientUtc },
                    RField("Medical Officer") { it.preparedBy },
                )
            ),
        )
    ),
    RTab(
        "Problem", listOf(
            RSection(
                "Problem Description", listOf(
                    RField("Chief Complaint") { it.chiefSymptom },
                    RField("Problem Description") { it.problemDescription },
                    RField("Associated Symptoms") { it.associatedSymptoms },
                )
            ),
            RSection(
                "Medical History", listOf(
                    RField("Past Medical History") { it.pastHistory },
                    RField("Allergies") { it.allergies },
                    RField("Current Medications") { it.currentMedications },
                )
            ),
        )
    ),
    RTab(
        "Findings", listOf(
            RSection(
                "Vital Signs", listOf(
                    RField("Pulse (bpm)") { it.circulation_pulse_per_min },
                    RField("Systolic BP") { it.circulation_systole },
                    RField("Diastolic BP") { it.circulation_diastole },
                    RField("Resp. Rate") { it.breathing_num_breaths_per_min },
                    RField("O₂ Sat. %") { it.breathing_oxygen_saturation },
                    RField("Temp °C") { it.expose_temperature_measured_mouth },
                    RField("AVPU") { it.avpu },
                )
            ),
            RSection(
                "Examination & Tests", listOf(
                    RField("Physical Examination") { it.exam },
                    // Falls back to the performed actions when no investigations are recorded.
                    RField("Investigations") { it.investigations ?: it.performedActions },
                )
            ),
        )
    ),
)
