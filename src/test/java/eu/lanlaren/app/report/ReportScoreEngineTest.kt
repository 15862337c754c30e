/*
 * Tests ReportScoreEngine on its own, with no screen, against TestBackend's score routes. Each
 * test schedules fields from a MedicalSummary, waits with tickUntil until the engine's loading,
 * failure or score state settles, and then checks section and overall Quality values, FieldScore
 * contents and how many requests reached each route. The third test builds its own engine with an
 * injected language and change signal to check what reset and a language switch do while work is
 * still in flight.
 */
package eu.lanlaren.app.report

import android.os.Looper
import eu.lanlaren.app.TestBackend
import eu.lanlaren.app.TestBackend.Companion.json
import eu.lanlaren.app.data.model.ai.MedicalSummary
import eu.lanlaren.app.ui.report.FieldScore
import eu.lanlaren.app.ui.report.ReportField.ALLERGIES
import eu.lanlaren.app.ui.report.ReportField.MEDICATIONS
import eu.lanlaren.app.ui.report.ReportField.PROBLEM
import eu.lanlaren.app.ui.report.ReportField.VITAL_SIGNS
import eu.lanlaren.app.ui.report.ReportScoreEngine
import eu.lanlaren.app.ui.report.ReportScoreEngine.FieldQuality
import eu.lanlaren.app.ui.report.ReportScoreEngine.Quality
import eu.lanlaren.app.ui.report.reportTabs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReportScoreEngineTest {
    /**
     * The backend is the only rule here because no screen is launched.
     */
    @get:Rule val backend = TestBackend()

    @Before fun setUp() = backend.reportSetUp()

    /**
     * Lazy, so the engine is built only after setUp has prepared the backend.
     */
    private val engine by lazy { ReportScoreEngine(backend.app.aiRepository, CoroutineScope(Dispatchers.Main)) }
    /**
     * Sections from every tab keyed by title, so a test can look one up by its heading.
     */
    private val sections = reportTabs.flatMap { it.sections }.associateBy { it.title }

    @Test fun qualityAveragesKnownFieldsAndCountsPendingOnesAsUnchecked() {
        backend.routes["/ai/report/allergy-score"] = { json("""{"scorable":true,"score":90}""") }
        backend.routes["/ai/report/problem-score"] = { json("""{"scorable":false,"suggestion":"Too short"}""") }
        backend.routes["/ai/report/vital-signs-score"] = { json("""{"scorable":false}""") }
        val s = MedicalSummary(problemDescription = "Pain", allergies = "Nuts", patientFirstName = "Ana")
        engine.scheduleAll(s)
        // Allergies has text but no score yet: unknown; the blank history and medications count 0.
        assertEquals(Quality(0, 2, 3), engine.sectionQuality(sections["Medical History"]!!, s))
        tickUntil { engine.loading.value.isEmpty() }

        // Once loading clears, allergies scores 90 and the blank history and medications count 0:
        // (90 + 0 + 0) / 3 = 30, over three known fields.
        assertEquals(Quality(30, 3, 3), engine.sectionQuality(sections["Medical History"]!!, s))
        // Not scorable counts 0; a field without a judge counts 100 when filled.
        assertEquals(Quality(0, 3, 3), engine.sectionQuality(sections["Problem Description"]!!, s))
        // The filled first name has no judge and counts 100, the four blank fields count 0: 100 /
        // 5 = 20.
        assertEquals(Quality(20, 5, 5), engine.sectionQuality(sections["Patient Information"]!!, s))
        // The vitals section shows only a scorable vitals score.
        assertEquals(Quality(null, 0, 1), engine.sectionQuality(sections["Vital Signs"]!!, s))
        // The integer result drops the fraction: 190 / 35 is about 5.4, giving 5.
        assertEquals(Quality(5, 35, 35), engine.overallQuality(s)) // (100 + 90) / 35
    }

    @Test fun aFieldFailsAfterThreeAttemptsRetriesLaterAndABlankFieldGetsItsPrompt() {
        var up = false
        backend.routes["/ai/report/medication-score"] = {
            if (up) json("""{"scorable":true,"score":70,"suggestion":"Add the dose."}""") else json("""{"detail":"busy"}""", 503)
        }
        val s = MedicalSummary(currentMedications = "Aspirin")
        engine.schedule(MEDICATIONS, s.copy(currentMedications = "Aspi"))
        engine.schedule(MEDICATIONS, s) // within the debounce: only this one is sent
        assertTrue(engine.isLoading(MEDICATIONS))
        tickUntil { engine.didFail(MEDICATIONS) }
        // Three attempts are made before the field counts as failed.
        assertEquals(3, backend.requestsTo("/ai/report/medication-score").size)
        assertFalse(engine.isLoading(MEDICATIONS))
        assertEquals(null, engine.score(MEDICATIONS))
        // A failed field that has text counts as Unknown in its section.
        assertEquals(FieldQuality.Unknown, engine.fieldQuality(sections["Medical History"]!!.fields[2], s))

        up = true
        // retryFailed sends the failed field again; this time one request succeeds with score 70
        // and its suggestion.
        engine.retryFailed()
        tickUntil { engine.score(MEDICATIONS) != null }
        assertEquals(FieldScore(true, 70.0, "Add the dose."), engine.score(MEDICATIONS))
        assertFalse(engine.didFail(MEDICATIONS))

        // A blank field gets its prompt without a request, so the count stays at four.
        engine.schedule(MEDICATIONS, MedicalSummary())
        assertEquals(FieldScore(false, null, "What medicines do you take?"), engine.score(MEDICATIONS))
        assertEquals(4, backend.requestsTo("/ai/report/medication-score").size)
    }

    @Test fun resetDropsAPendingRetryBatchAndGuidanceStillBeingTranslated() {
        var language = "de"
        val languageChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        // The injected language provider and change signal let the test switch language partway
        // through a translation.
        val engine = ReportScoreEngine(backend.app.aiRepository, CoroutineScope(Dispatchers.Main), { language }, languageChanged)
        backend.routes["/ai/report/medication-score"] = { json("""{"detail":"busy"}""", 503) }
        engine.schedule(MEDICATIONS, MedicalSummary(currentMedications = "Aspirin"))
        tickUntil { engine.didFail(MEDICATIONS) }
        engine.retryFailed()
        // Reset comes before the retry batch fires: three seconds pass, no fourth request is sent,
        // and scores and loading stay empty.
        engine.reset() // a new report starts before the retry batch runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(engine.loading.value.isEmpty() && engine.scores.value.isEmpty())
        assertEquals(3, backend.requestsTo("/ai/report/medication-score").size)

        // The German prompt is still being translated when the officer switches to French.
        backend.routes["/ai/translate"] = { r ->
            val to = Regex("\"toLang\":\"(\\w+)\"").find(r.body.clone().readUtf8())!!.groupValues[1]
            json("""{"translation":"$to"}""").apply { if (to == "de") setHeadersDelay(2, TimeUnit.SECONDS) }
        }
        engine.schedule(MEDICATIONS, MedicalSummary())
        tickUntil { backend.requestsTo("/ai/translate").isNotEmpty() }
        language = "fr"
        languageChanged.tryEmit(Unit)
        tickUntil { engine.score(MEDICATIONS)?.suggestionTranslated == "fr" }
        // Three more seconds let the late German reply arrive; it must not replace the French
        // suggestion.
        val end = System.currentTimeMillis() + 3_000
        tickUntil { System.currentTimeMillis() > end } // the German reply's time
        assertEquals("fr", engine.score(MEDICATIONS)?.suggestionTranslated)
    }
}
