package eu.lanlaren.app.report

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import eu.lanlaren.app.TestBackend
import eu.lanlaren.app.TestBackend.Companion.json
import eu.lanlaren.app.ui.report.SuggestionSpeaker
import eu.lanlaren.app.ui.store.ConversationStore
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The report's score paths. */
val SCORE_PATHS = listOf(
    "problem", "associated-symptoms", "past-medical-history", "allergy", "medication", "investigation",
    "physical-examination", "vital-signs",
).map { "/ai/report/$it-score" }

/** Every score path answers 40%; the process-wide report state starts empty. */
fun TestBackend.reportSetUp() {
    ConversationStore.clear()
    ConversationStore.setSeed(null)
    SuggestionSpeaker.stop()
    SCORE_PATHS.forEach { routes[it] = { json("""{"scorable":true,"score":40,"suggestion":"Add how severe it is."}""") } }
}

/** Lets the app's clock run (debounces, retries) until [cond] holds; the server answers in real time. */
fun tickUntil(ms: Long = 30_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "condition not met in $ms ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

fun ComposeTestRule.shows(text: String) =
    onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** As [tickUntil], with the Compose clock (LaunchedEffect delays) running too. */
fun ComposeTestRule.until(cond: () -> Boolean) = tickUntil { mainClock.advanceTimeBy(50); cond() }

fun ComposeTestRule.waitFor(text: String) = until { shows(text) }
