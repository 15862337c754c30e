/*
 * Checks that a report in progress outlives the process: ConversationStore's debounced save writes
 * it to DraftStore, a simulated restart reattaches the store, and the UI offers the draft for
 * resume. It also checks that DraftStore.load ignores a draft with a different schema version.
 * ConversationStore is process-wide, so the @After hook clears it after each test.
 */
package eu.lanlaren.app.data

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import eu.lanlaren.app.TestBackend
import eu.lanlaren.app.data.local.DraftStore
import eu.lanlaren.app.data.local.ReportDraft
import eu.lanlaren.app.data.model.ai.ChatMessage
import eu.lanlaren.app.data.model.ai.MedicalSummary
import eu.lanlaren.app.ui.store.ConversationStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DraftTest {
    private val backend = TestBackend()
    private val compose = createEmptyComposeRule()
    /**
     * The backend rule wraps the Compose rule, so it is set up first and torn down last.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /** The store is process-wide: later tests must not find this test's report in memory. */
    @After fun forgetReport() = ConversationStore.clear()

    /**
     * Matching is by substring, with a 20 s limit.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun draftSurvivesRestartAndIsOfferedForResume() {
        backend.signIn()
        // The last process: a report in progress, written by the store's debounced save.
        ConversationStore.set(listOf(ChatMessage("user", "My chest hurts")))
        ConversationStore.setCurrentReport(MedicalSummary(patientFirstName = "Joaquim", chiefComplaint = "Chest pain"))
        // Advancing the main looper's clock by one second lets the debounced save run; a debounce
        // longer than that would leave nothing saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The process dies: the memory goes, the saved preferences stay, and MarinaApp.onCreate
        // attaches the store again.
        ConversationStore.startBlankReport()
        ConversationStore.attach(DraftStore(backend.app), backend.app.appScope)

        // The draft can now come only from the preferences that DraftStore wrote, since
        // startBlankReport cleared the in-memory report.
        backend.launch()
        waitForText("Open a blank report")
        // Asking for a blank report while a saved draft exists shows the notice that the report
        // was not sent; "Resume" brings back the saved patient name.
        compose.onNodeWithText("Open a blank report").performClick()
        waitForText("Marina closed before this report was sent")
        compose.onNodeWithText("Resume").performClick()
        waitForText("Joaquim")
    }

    @Test fun draftOfAnotherSchemaIsDiscarded() {
        val store = DraftStore(backend.app)
        // A draft written with schemaVersion 2 loads as null.
        store.save(ReportDraft(schemaVersion = 2, sessionId = "s2", savedAtMs = 1))
        assertNull(store.load())
        store.save(ReportDraft(sessionId = "s1", savedAtMs = 1))
        // A draft saved with the default schema version loads back with its session id.
        assertEquals("s1", store.load()?.sessionId)
    }
}
