/*
 * UI tests that drive the translator tab inside MainActivity against the TestBackend mock server.
 * open signs in a user whose profile language is Spanish, optionally grants the microphone,
 * launches the app and switches to the Translator tab; begin then leaves setup for the
 * conversation screen. The tests then record turns with the shared helpers and check both the
 * visible text and the requests the server received. Speaker 0 speaks the first language and
 * speaker 1 speaks the second. Each turn is transcribed in the speaker's language, translated into
 * the other language and spoken in that other language.
 */
package eu.lanlaren.app.translator

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import eu.lanlaren.app.MainActivity
import eu.lanlaren.app.TestBackend
import eu.lanlaren.app.TestBackend.Companion.json
import eu.lanlaren.app.marina.aiRoutes
import eu.lanlaren.app.marina.has
import eu.lanlaren.app.marina.pickLanguage
import eu.lanlaren.app.marina.recordTurn
import eu.lanlaren.app.marina.stopTurn
import eu.lanlaren.app.marina.sttLanguage
import eu.lanlaren.app.marina.tap
import eu.lanlaren.app.marina.tapDesc
import eu.lanlaren.app.marina.text
import eu.lanlaren.app.marina.waitFor
import eu.lanlaren.app.marina.waitText
import eu.lanlaren.app.marina.wav
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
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
import java.util.concurrent.TimeUnit

/** The translator tab, driven from MainActivity; the officer's profile language is Spanish. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TranslatorTest {
    private val backend = TestBackend()
    private val compose = createEmptyComposeRule()
    /**
     * The backend is the outer rule, so the server is running before the Compose rule starts and
     * is shut down only after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Waiting for "Note Taker" first makes sure the home screen is showing before the Translator
     * tab is tapped.
     */
    private fun open(grantMic: Boolean = true): ActivityScenario<MainActivity> {
        backend.signIn(TestBackend.user(language = "es"))
        if (grantMic) shadowOf(backend.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        return backend.launch().also {
            compose.waitText("Note Taker")
            compose.tap("Translator")
            compose.waitText("Select Languages:")
        }
    }

    private fun begin() {
        compose.tap("Begin")
        compose.waitText("Tap a speaker")
    }

    @Test fun setupDefaultsTheOfficerToTheProfileLanguageThenBegins() {
        backend.aiRoutes()
        open()
        // Picks out the two language selectors: text fields that can be clicked. Index 0 defaults
        // to English and index 1 takes Spanish from the profile.
        val fields = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText) and hasClickAction())
        fields[0].assert(hasText("🇬🇧 English"))
        fields[1].assert(hasText("🇪🇸 Spanish"))
        // Once speaker 0 is changed to French, the session pills show FR and ES.
        compose.pickLanguage(0, "French")
        begin()
        assertTrue(compose.has(hasText("FR")) && compose.has(hasText("ES")))
    }

    @Test fun eachTurnIsTranscribedTranslatedAndReadAloudTheOtherWay() {
        backend.aiRoutes(heard = "My chest hurts")
        // The microphone is not granted here, so the first Record tap must trigger a permission
        // request.
        val scenario = open(grantMic = false)
        begin()
        compose.tapDesc("Record", 0)
        scenario.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
            shadowOf(backend.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // Answers the request as granted, so recording can go ahead.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        compose.stopTurn()
        compose.waitText("tr My chest hurts")
        compose.waitUntil(5_000) { backend.requestsTo("/ai/tts").isNotEmpty() }
        // Speaker 0 speaks English. So transcription uses en, translation runs en to es, and
        // speech is produced in es.
        assertEquals("en", backend.requestsTo("/ai/transcribe")[0].sttLanguage)
        assertTrue(backend.requestsTo("/ai/translate")[0].text.contains("\"fromLang\":\"en\",\"toLang\":\"es\""))
        assertTrue(backend.requestsTo("/ai/tts")[0].text.contains("\"language\":\"es\""))
        // The second turn, from speaker 1, runs in the opposite direction: es to en.
        backend.routes["/ai/transcribe"] = { json("""{"transcription":"Desde cuando"}""") }
        compose.recordTurn(1)
        compose.waitText("tr Desde cuando")
        assertEquals("es", backend.requestsTo("/ai/transcribe")[1].sttLanguage)
        assertTrue(backend.requestsTo("/ai/translate")[1].text.contains("\"fromLang\":\"es\",\"toLang\":\"en\""))
        // An empty transcription is reported to the user instead of being translated.
        backend.routes["/ai/transcribe"] = { json("""{"transcription":""}""") }
        compose.recordTurn(0)
        compose.waitText("No speech detected. Please try again.")
    }

    @Test fun speakerButtonLoadsThenPlaysTheTranslationAndStopsIt() {
        backend.aiRoutes(speech = 30.0)
        open()
        begin()
        compose.recordTurn(0)
        // After the turn, the translation plays on its own; the first Stop ends that playback.
        compose.waitFor(hasContentDescription("Stop"))
        compose.tapDesc("Stop")
        compose.waitFor(hasContentDescription("Read aloud"), 5_000)
        // Holding back the speech reply for two seconds keeps the loading spinner visible long
        // enough to check it before Stop appears.
        backend.routes["/ai/tts"] = { wav(30.0).setHeadersDelay(2, TimeUnit.SECONDS) }
        compose.tapDesc("Read aloud")
        compose.waitFor(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate))
        compose.waitFor(hasContentDescription("Stop"))
        compose.tapDesc("Stop")
        compose.waitFor(hasContentDescription("Read aloud"), 5_000)
    }

    @Test fun failedTurnsRetryOnTapAndByThemselvesWhenTheLinkReturns() {
        backend.aiRoutes()
        open()
        begin()
        // With the link down, the recording is kept on the device rather than lost.
        backend.reachable = false
        compose.recordTurn(0)
        compose.waitText("Recording saved — not sent yet")
        backend.reachable = true
        compose.tap("Retry")
        compose.waitText("tr It hurts here")
        backend.routes["/ai/transcribe"] = { json("""{"transcription":"Desde cuando"}""") }
        // This translate route cuts the link as it answers, so the turn fails at translation and
        // the app's check that follows finds the device offline.
        backend.routes["/ai/translate"] = { backend.reachable = false; MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
        compose.recordTurn(1)
        compose.waitText("Not translated — no connection")
        // The main looper is idled on each check so the monitor's probe can finish.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); !backend.app.networkMonitor.isOnline.value } // the failure's probe has landed
        // Restores normal routes so the retry does not hit the route that drops the connection
        // again.
        backend.aiRoutes()
        backend.reachable = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16)) // the monitor's offline re-probe
        // The failed turn retries by itself once the monitor finds the link back, with no tap.
        compose.waitText("tr Desde cuando")
    }

    @Test fun languagesChangeDuringTheSessionThroughThePill() {
        backend.aiRoutes()
        open()
        begin()
        compose.tapDesc("Language")
        compose.waitText("Done")
        // Setting speaker 1 to English gives both sides the same language. Both pills then read
        // EN, and a turn is shown as heard without any translate request.
        compose.pickLanguage(1, "English")
        compose.tap("Done")
        compose.waitUntil(10_000) { !compose.has(hasText("Done")) }
        compose.onAllNodes(hasText("EN")).assertCountEquals(2)
        compose.recordTurn(1)
        compose.waitText("It hurts here")
        assertTrue(backend.requestsTo("/ai/translate").isEmpty())
    }

    @Test fun reportButtonHandsTheConversationToTheReport() {
        backend.aiRoutes()
        open()
        begin()
        compose.recordTurn(0)
        compose.waitText("tr It hurts here")
        compose.tapDesc("Report")
        compose.waitText("Medical Report")
        compose.waitFor(hasText("Jonas"))
        // Exactly one extract request is sent, and it carries the conversation's text.
        assertTrue(backend.requestsTo("/v2/ai/extract").single().text.contains("It hurts here"))
    }

    @Test fun startingOverReturnsToSetupWithAnEmptyConversation() {
        backend.aiRoutes()
        open()
        begin()
        compose.recordTurn(0)
        compose.waitText("tr It hurts here")
        // A recording is left running on speaker 1 while the session is abandoned.
        compose.tapDesc("Record", 1)
        compose.waitText("Recording…")
        compose.tapDesc("Back")
        compose.waitText("Start a new conversation?")
        compose.tap("Start over")
        compose.waitText("Select Languages:")
        assertTrue(backend.app.cacheDir.list()!!.none { it.startsWith("utterance-") }) // the running recording is dropped
        begin()
        // The new session starts without the earlier turns.
        assertFalse(compose.has(hasText("It hurts here", substring = true)))
    }
}
