/*
 * Drives the dashboard and the AI interview tab through MainActivity on a 411 by 891 dp screen,
 * against TestBackend routes from `aiRoutes`. Those routes return numbered questions, translations
 * prefixed with "tr", a fixed transcript, a silent WAV clip and a fixed extracted report. Most
 * tests sign in with a profile language, optionally grant the microphone, open the interview tab,
 * start it, then answer by typing or recording. They check the texts shown and the recorded
 * request bodies. Some tests set `backend.reachable` or replace a route lambda partway through to
 * make turns fail.
 */
package eu.lanlaren.app.marina

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import eu.lanlaren.app.MainActivity
import eu.lanlaren.app.TestBackend
import eu.lanlaren.app.TestBackend.Companion.json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The dashboard frame and the AI interview tab, driven from MainActivity on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class InterviewTest {
    private val backend = TestBackend()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)
    /**
     * The language drop-downs are the clickable nodes that hold editable text; index 0 is the
     * patient's and index 1 the officer's.
     */
    private val languageFields = SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText) and hasClickAction()

    /**
     * The profile language fills the officer's drop-down (index 1), as the Spanish test checks,
     * while the patient's stays English.
     */
    private fun openInterview(language: String = "en", grantMic: Boolean = true): ActivityScenario<MainActivity> {
        backend.signIn(TestBackend.user(language = language))
        // Without the grant, tapping Record makes the activity request RECORD_AUDIO at run time.
        if (grantMic) shadowOf(backend.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return backend.launch().also {
            compose.waitText("Note Taker")
            compose.tap("AI Interview")
            compose.waitText("Select Languages:")
        }
    }

    /**
     * "Question 1" is the reply to the first chat request, so seeing it means the interview has
     * started.
     */
    private fun start() {
        compose.tap("Start")
        compose.waitText("Question 1")
    }

    private fun answer(text: String) {
        // onNode needs exactly one text-input node, so the answer box must be the only one on
        // screen.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.tapDesc("Send")
    }

    @Test fun dashboardStartsOnNoteTakerAndSwitchesTheTopBarPerTab() {
        backend.aiRoutes()
        backend.signIn()
        backend.launch()
        compose.waitText("Note Taker")
        compose.onNode(hasText("Note Taker") and isSelected()).assertExists()
        listOf("AI Interview", "Translator", "Profile").forEach { compose.onNode(hasText(it) and hasClickAction()).assertExists() }
        compose.tap("Profile")
        compose.waitForIdle()
        // After switching to Profile, neither the Report action nor Back is present anywhere in
        // the unmerged tree.
        assertFalse(compose.has(hasContentDescription("Report")) || compose.has(hasContentDescription("Back")))
        compose.tap("Translator")
        compose.tap("Begin")
        compose.waitFor(hasContentDescription("Language"))
        compose.tapDesc("Back")
        // Back in the translator asks for confirmation; "Keep conversation" must dismiss the
        // dialog and leave the conversation with its Language action in place.
        compose.waitText("Start a new conversation?")
        compose.tap("Keep conversation")
        compose.waitForIdle()
        assertTrue(compose.has(hasContentDescription("Language")) && !compose.has(hasText("Start a new conversation?")))
        compose.tap("AI Interview")
        compose.tapDesc("Report")
        compose.waitText("Medical Report")
    }

    @Test fun startAsksTheOpeningQuestionTranslatedAndReadsItAloud() {
        // A 30-second clip keeps playback running long enough to find the Stop control.
        backend.aiRoutes(speech = 30.0)
        openInterview(language = "es")
        compose.onAllNodes(languageFields)[1].assert(hasText("🇪🇸 Spanish"))
        compose.onAllNodes(languageFields)[0].assert(hasText("🇬🇧 English"))
        start()
        compose.waitText("tr Question 1")
        compose.waitFor(hasContentDescription("Stop"))
        // Exactly one speech request was made, and it asked for Spanish, the officer's language
        // from the profile.
        assertTrue(backend.requestsTo("/ai/tts").single().text.contains("\"language\":\"es\""))
        compose.tapDesc("Stop")
        // After Stop, the Read aloud control must come back within 5 s.
        compose.waitFor(hasContentDescription("Read aloud"), 5_000)
    }

    @Test fun voiceAnswerIsTranscribedInThePatientsLanguageAndSent() {
        backend.aiRoutes(heard = "Me duele aqui")
        val scenario = openInterview(grantMic = false)
        compose.pickLanguage(0, "Spanish")
        start()
        compose.tapDesc("Record")
        // The test reads the permission request the activity made, grants the permission on the
        // shadow app, and delivers the result by hand, because no real dialog answers it.
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
            shadowOf(backend.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        compose.stopTurn()
        compose.waitText("Question 2")
        compose.waitText("tr Me duele aqui")
        compose.waitText("Stage 2 / 9")
        // The multipart "language" field of the upload must be Spanish, the patient's language
        // picked earlier, not the officer's English.
        assertEquals("es", backend.requestsTo("/ai/transcribe").single().sttLanguage)
        // An empty transcription must produce the "No speech detected" message rather than a sent
        // turn.
        backend.routes["/ai/transcribe"] = { json("""{"transcription":""}""") }
        compose.recordTurn()
        compose.waitText("No speech detected. Please try again.")
    }

    @Test fun typedAnswerIsSentAndABlankOneIsNot() {
        backend.aiRoutes()
        openInterview()
        start()
        // Sending with an empty box sends nothing; two chat requests mean only the start and the
        // typed answer reached the backend.
        compose.tapDesc("Send")
        answer("I feel dizzy")
        compose.waitText("Question 2")
        compose.onNode(hasText("I feel dizzy")).assertExists()
        val chats = backend.requestsTo("/ai/interview/chat")
        assertEquals(2, chats.size)
        assertTrue(chats.last().text.contains("\"message\":\"I feel dizzy\""))
    }

    @Test fun skipStageMovesOnWithoutAnAnswer() {
        backend.aiRoutes()
        openInterview()
        start()
        compose.tap("Skip Stage")
        compose.waitText("Stage 2 / 9")
        val body = backend.requestsTo("/ai/interview/chat").last().text
        // A skip sends `skipStage` with no `message`, and no patient bubble appears.
        assertTrue(body.contains("\"skipStage\":true") && !body.contains("\"message\""))
        assertFalse(compose.has(hasText("Patient")))
    }

    @Test fun failedTurnsRetryOnTapAndByThemselvesWhenTheLinkReturns() {
        backend.aiRoutes()
        openInterview()
        start()
        backend.reachable = false
        // While the backend is unreachable, the typed answer stays as a bubble marked not sent;
        // tapping that bubble resends it.
        answer("Since Monday")
        compose.waitText("Not sent — no connection")
        backend.reachable = true
        compose.tap("Since Monday")
        compose.waitText("Question 2")
        backend.reachable = false
        compose.recordTurn()
        compose.waitText("Recording saved — not sent yet")
        // The test waits until the monitor reports offline, so that the later re-probe is what
        // brings the link back.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); !backend.app.networkMonitor.isOnline.value } // the failure's probe has landed
        backend.reachable = true
        // Idling 16 s of looper time lets the re-probe find the link and send the saved recording,
        // whose reply is "Question 3".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)) // the monitor's offline re-probe
        compose.waitText("Question 3")
    }

    @Test fun finishedInterviewOpensTheReportExtractedFromIt() {
        // With `doneAfter = 1`, the second chat reply carries `done: true`, which ends the
        // interview after one answer.
        backend.aiRoutes(doneAfter = 1)
        openInterview()
        start()
        answer("My name is Jonas")
        compose.waitText("Medical Report")
        compose.waitFor(hasText("Jonas"))
        // The extract request must include both the question asked and the patient's answer.
        val extract = backend.requestsTo("/v2/ai/extract").single().text
        assertTrue(extract.contains("Question 1") && extract.contains("My name is Jonas"))
    }

    @Test fun resetReturnsToLanguageSelectionKeepingTheLanguages() {
        backend.aiRoutes()
        // The default chat handler is kept so that every other turn still goes through it.
        val chat = backend.routes["/ai/interview/chat"]!!
        // The latch holds the "Since Monday" reply until the test counts it down, so that its 503
        // arrives only after the interview has been restarted twice.
        val failLate = CountDownLatch(1)
        backend.routes["/ai/interview/chat"] = { r ->
            if (r.text.contains("Since Monday")) { failLate.await(30, TimeUnit.SECONDS); json("""{"detail":"busy"}""", 503) } else chat(r)
        }
        fun startOver() {
            compose.tapDesc("Back")
            compose.waitText("Start a new interview?")
            compose.tap("Start over")
            compose.waitText("Select Languages:")
        }
        openInterview()
        compose.pickLanguage(0, "Spanish")
        start()
        answer("Since Monday") // its reply fails only after the interview has started over
        startOver()
        // Starting over keeps the patient's Spanish and clears the old questions.
        compose.onAllNodes(languageFields)[0].assert(hasText("🇪🇸 Spanish"))
        assertFalse(compose.has(hasText("Question 1")))

        compose.tap("Start")
        // The route's turn counter is not reset by starting over, so the restarted interview opens
        // with "Question 2".
        compose.waitText("Question 2")
        compose.tapDesc("Record")
        compose.waitText("Recording…")
        startOver() // while recording: the recording is dropped
        // Restarting while recording must delete the recording's "utterance-" file from the cache
        // directory.
        assertTrue(backend.app.cacheDir.list()!!.none { it.startsWith("utterance-") })

        compose.tap("Start")
        compose.waitText("Question 3")
        answer("Since Tuesday")
        compose.waitText("Question 4")
        failLate.countDown()
        // The late failure's `detail`, "busy", is still shown after the interview has moved on.
        compose.waitText("busy")
        compose.tapDesc("Report")
        compose.waitText("Medical Report")
        // The report is extracted from the current interview, which reached "Question 4".
        assertTrue(backend.requestsTo("/v2/ai/extract").single().text.contains("Question 4"))
    }
}
