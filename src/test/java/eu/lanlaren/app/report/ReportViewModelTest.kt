/*
 * Robolectric tests that check which summary ReportViewModel opens with and how it fills blank
 * fields. setUp empties the process-wide ConversationStore and answers every score path before
 * signing in, so each test starts with no report in progress, no seed and no draft. The first test
 * removes sources one at a time to show their order: report in progress, then seed, then saved
 * draft, then a blank report. The second test makes /auth/me fail, so enrichment has only the
 * cached profile and the device to draw on.
 */
package eu.lanlaren.app.report

import eu.lanlaren.app.TestBackend
import eu.lanlaren.app.TestBackend.Companion.json
import eu.lanlaren.app.data.local.DraftStore
import eu.lanlaren.app.data.local.ReportDraft
import eu.lanlaren.app.data.model.ai.MedicalSummary
import eu.lanlaren.app.ui.report.ReportStatus
import eu.lanlaren.app.ui.report.ReportViewModel
import eu.lanlaren.app.ui.store.ConversationStore
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportViewModelTest {
    @get:Rule val backend = TestBackend()

    /**
     * The store is shared across the process, so it must be reset before the view model under test
     * reads it; otherwise state from an earlier test would leak in.
     */
    @Before fun setUp() {
        backend.reportSetUp()
        backend.signIn()
    }

    /**
     * Each call builds a fresh view model, and it reads the store's state when it is created, so
     * tests call this again after changing the store.
     */
    private fun vm() = ReportViewModel(backend.app.aiRepository, backend.app.authRepository, backend.app, MutableStateFlow(true))

    @Test fun opensTheReportInProgressThenTheSeedThenOffersTheDraftElseStartsBlank() {
        // The draft, the seed and a report in progress all exist at once, so each later step can
        // remove one source and expose the next.
        val draft = ReportDraft(sessionId = "d", savedAtMs = 1, summary = MedicalSummary(allergies = "Draft"))
        DraftStore(backend.app).save(draft)
        ConversationStore.attach(DraftStore(backend.app), backend.app.appScope)
        val seed = MedicalSummary(allergies = "Seed")
        ConversationStore.setSeed(seed)
        ConversationStore.setCurrentReport(MedicalSummary(allergies = "In progress"))

        // Shown exactly as saved, not enriched; the seed is used up.
        assertEquals(MedicalSummary(allergies = "In progress"), vm().uiState.value.summary)
        // The seed is set again because the first view model used it up.
        ConversationStore.clearCurrentReport()
        ConversationStore.setSeed(seed)
        val seeded = vm()
        // Enrichment has run once shipName becomes "MV Aurora"; allergies still show the seed's
        // value.
        tickUntil { seeded.uiState.value.summary?.shipName == "MV Aurora" }
        assertEquals("Seed", seeded.uiState.value.summary?.allergies)
        // With no report in progress and no seed left, the draft is only offered as resumable, and
        // the status stays IDLE instead of loading it.
        vm().uiState.value.let { assertEquals(ReportStatus.IDLE to draft, it.status to it.resumableDraft) }

        ConversationStore.discardDraft()
        val blank = vm()
        // A blank report still gets enriched, and none of these paths sends a request to
        // /v2/ai/extract.
        tickUntil { blank.uiState.value.status == ReportStatus.READY }
        assertEquals("MV Aurora", blank.uiState.value.summary?.shipName)
        assertTrue(backend.requestsTo("/v2/ai/extract").isEmpty())
    }

    @Test fun enrichFillsOnlyBlankFieldsFromTheCachedProfileAndTheDevice() {
        // With the live profile call failing, the email and name asserted below must come from the
        // cached profile.
        backend.routes["/auth/me"] = { json("""{"detail":"down"}""", 503) }
        // shipCallSign holds only a space, so it counts as blank and is filled with "9HA1". The
        // shipName and date from the AI are not blank, so they are kept.
        ConversationStore.setSeed(MedicalSummary(shipName = "AI Ship", shipCallSign = " ", date = "01/01/2020"))
        val vm = vm()
        // cruiseSpeedKnots is used as the signal that enrichment has finished.
        tickUntil { vm.uiState.value.cruiseSpeedKnots != null }
        val s = vm.uiState.value.summary!!
        assertEquals(
            listOf("AI Ship", "9HA1", "ana@ship.test", "Ana Silva", "01/01/2020", null),
            listOf(s.shipName, s.shipCallSign, s.patientEmail, s.preparedBy, s.date, s.shipSatellitePhone),
        )
        // incidentTime and patientUtc come from the device clock, so only their format is checked.
        // shipSatellitePhone has no source here and stays null.
        assertTrue(s.incidentTime!!.matches(Regex("\\d\\d:\\d\\d")) && s.patientUtc!!.matches(Regex("UTC[+-]\\d\\d:\\d\\d")))
        assertEquals(12, vm.uiState.value.cruiseSpeedKnots)
    }
}
