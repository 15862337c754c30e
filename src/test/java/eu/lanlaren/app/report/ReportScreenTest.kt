/*
 * Drives the Medical Report screen from the Dashboard of a signed-in user, under Robolectric, with
 * TestBackend answering canned routes. openReport seeds ConversationStore, launches the app and
 * opens the report, optionally on one tab; the helpers then tap nodes, edit a field through its
 * dialog, or dictate into a field's microphone. Tests check what the screen shows, what
 * ConversationStore and DraftStore hold afterwards and which requests reached each route. They
 * cover extraction, scoring and its retry, guidance read aloud, voice edits, location and port
 * search, PDF actions, starting a new report and resuming a saved draft.
 */
package eu.lanlaren.app.report

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import eu.lanlaren.app.TestBackend
import eu.lanlaren.app.TestBackend.Companion.json
import eu.lanlaren.app.data.local.DraftStore
import eu.lanlaren.app.data.local.ReportDraft
import eu.lanlaren.app.data.model.ai.ChatMessage
import eu.lanlaren.app.data.model.ai.MedicalSummary
import eu.lanlaren.app.ui.report.SuggestionSpeaker
import eu.lanlaren.app.ui.report.reportTabs
import eu.lanlaren.app.ui.store.ConversationStore
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The report's jobs (issue 8), each driven from the Dashboard of a signed-in user. */
@RunWith(RobolectricTestRunner::class)
class ReportScreenTest {
    private val backend = TestBackend()
    private val compose = createEmptyComposeRule()
    /**
     * The backend wraps the compose rule, so its app exists before composition starts and lives
     * until it ends.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Before fun setUp() = backend.reportSetUp()

    /** Signs in, seeds the store with [seed] and opens the report from the Dashboard's Report button. */
    private fun openReport(seed: MedicalSummary? = null, tab: String? = null) {
        // Signs in only when a test has not already set up its own /auth/me route, such as the
        // Spanish user or the delayed profile.
        if (backend.routes["/auth/me"] == null) backend.signIn()
        ConversationStore.setSeed(seed)
        backend.launch()
        compose.waitFor("Note Taker")
        compose.onNodeWithContentDescription("Report").performClick()
        compose.waitFor("Medical Report")
        // Waits for the tab's title before tapping it.
        tab?.let { compose.waitFor(it); click(it) }
    }

    /**
     * Scrolls the node into view first when it sits in a scrollable container; runCatching ignores
     * nodes that can't scroll, and the click happens either way.
     */
    private fun SemanticsNodeInteraction.tap() = apply { runCatching { performScrollTo() } }.performClick()
    private fun click(text: String) = compose.onNodeWithText(text).tap()
    /**
     * Takes the first match, since several fields can share a description such as Edit by voice.
     */
    private fun clickDesc(desc: String) = compose.onAllNodesWithContentDescription(desc).onFirst().tap()

    private fun editField(label: String, text: String) {
        clickDesc("Edit $label")
        // Targets the one node that accepts text, the dialog's field, and replaces its whole
        // content.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        click("OK")
    }

    /** Taps the first microphone, lets it hear a clip, and taps it again. */
    private fun dictate() {
        clickDesc("Edit by voice")
        compose.waitFor("Recording")
        // Waits until a cached utterance file passes 4 000 bytes, so the recorder has written real
        // audio before dictation is stopped.
        tickUntil { backend.app.cacheDir.listFiles()!!.any { it.name.startsWith("utterance-") && it.length() > 4_000 } }
        clickDesc("Stop dictating")
    }

    @Test fun conversationIsExtractedAndAnErrorLeavesAnEditableForm() {
        ConversationStore.set(listOf(ChatMessage("user", "I have chest pain since noon.")))
        // The extraction reply is delayed one second so the Extracting message can be seen.
        backend.routes["/v2/ai/extract"] = {
            json("""{"summary":{"problemDescription":"Chest pain since noon"}}""").setBodyDelay(1, TimeUnit.SECONDS)
        }
        openReport()
        compose.waitFor("Extracting the report…")
        compose.waitFor("Problem")
        click("Problem")
        compose.waitFor("Chest pain since noon")

        // Reopening the report now meets a 500; its detail text is shown and the form still
        // accepts edits.
        backend.routes["/v2/ai/extract"] = { json("""{"detail":"Extraction failed"}""", 500) }
        clickDesc("Back"); click("Close")
        compose.onNodeWithContentDescription("Report").performClick()
        compose.waitFor("Extraction failed")
        editField("First Name", "Lee")
        compose.waitFor("Lee")
    }

    @Test fun formShowsEveryTabAndKeepsAndRescoresOnlyTheEditedField() {
        openReport(MedicalSummary())
        // Each tab must show all of its section titles once it is selected.
        reportTabs.forEach { tab ->
            compose.onNodeWithText(tab.title).performClick()
            tab.sections.forEach { section -> assertTrue(section.title, compose.shows(section.title)) }
        }
        // Waits for the first vitals score so it has already been counted before the edit.
        compose.until { backend.requestsTo("/ai/report/vital-signs-score").isNotEmpty() }
        compose.onNodeWithText("Problem").performClick()
        editField("Allergies", "Penicillin")
        compose.waitFor("Penicillin")
        // Waits for both the saved draft and the allergy rescore.
        tickUntil { DraftStore(backend.app).load()?.summary?.allergies == "Penicillin" && backend.requestsTo("/ai/report/allergy-score").isNotEmpty() }
        assertEquals("Penicillin", ConversationStore.currentReport()?.allergies)
        // Only two score requests in all: one for allergies after the edit and one for vital
        // signs; no other field was scored.
        assertEquals(listOf(1, 1), listOf("allergy", "vital-signs").map { backend.requestsTo("/ai/report/$it-score").size })
        assertEquals(2, backend.requests.count { it.path!!.startsWith("/ai/report/") })
    }

    @Test fun failedScoresRetryWhenTheLinkReturnsAndGuidanceIsTranslated() {
        backend.signIn(TestBackend.user(language = "es"))
        var down = true
        // DISCONNECT_AFTER_REQUEST drops the connection, so the health check and scoring fail as
        // if the link were down.
        val drop = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        backend.routes["/health"] = { if (down) drop else json("""{"status":"ok","service":"marina"}""") }
        backend.routes["/ai/report/problem-score"] = { if (down) drop else json("""{"scorable":true,"score":40,"suggestion":"Add how severe it is."}""") }
        // The translation puts ES in front of the sent text, so translated guidance is easy to
        // recognise.
        backend.routes["/ai/translate"] = { json("""{"translation":"ES ${Json.parseToJsonElement(it.body.readUtf8()).jsonObject["text"]!!.jsonPrimitive.content}"}""") }
        openReport(MedicalSummary(problemDescription = "Chest pain"), tab = "Problem")
        // The blank allergy prompt is translated even while scoring fails.
        compose.waitFor("ES Any allergies?")
        compose.waitFor("Couldn't check this field")
        compose.waitFor("1 not checked yet")
        // Once the health route answers, the failed problem score is retried without any tap.
        down = false
        compose.waitFor("ES Add how severe it is.")
        assertFalse(compose.shows("not checked yet"))
        assertTrue(compose.shows("40%"))
    }

    @Test fun tappingASuggestionReadsItAloudAndTappingAgainStops() {
        // Sixty seconds of silent audio keep playback going long enough to tap Stop.
        backend.routes["/ai/tts"] = { MockResponse().setHeader("Content-Type", "audio/wav").setBody(okio.Buffer().write(wav(seconds = 60))) }
        openReport(MedicalSummary(), tab = "Problem")
        click("Any allergies?")
        compose.until { compose.onAllNodesWithContentDescription("Stop").fetchSemanticsNodes().isNotEmpty() && backend.requestsTo("/ai/tts").isNotEmpty() }
        // The speech request carries the tapped suggestion's text.
        assertTrue(backend.requestsTo("/ai/tts").single().body.readUtf8().contains("\"text\":\"Any allergies?\""))
        clickDesc("Stop")
        compose.until { compose.onAllNodesWithContentDescription("Stop").fetchSemanticsNodes().isEmpty() }
        // Stopping clears the speaker's current key.
        assertNull(SuggestionSpeaker.speakingKey.value)
    }

    @Test fun voiceEditOfAFieldIsKeptOrUndone() {
        backend.routes["/ai/transcribe"] = { json("""{"transcription":"add that it is severe"}""") }
        backend.routes["/v2/ai/revise-field"] = { json("""{"revisedText":"Chest pain. Severe.","changed":true}""") }
        openReport(MedicalSummary(problemDescription = "Chest pain"), tab = "Problem")
        clickDesc("Edit by voice")
        // Without the microphone permission, voice editing shows a Settings hint instead of
        // recording.
        compose.waitFor("Microphone access is off. Turn it on in Settings to dictate.")

        shadowOf(backend.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        dictate()
        compose.waitFor("Keep this edit?")
        compose.waitFor("Chest pain. Severe.")
        clickDesc("Undo this edit")
        // Undo restores the text the field had before the edit.
        compose.until { !compose.shows("Severe.") && compose.shows("Chest pain") }

        // A revision marked unchanged shows a notice instead of the keep-or-undo prompt.
        backend.routes["/v2/ai/revise-field"] = { json("""{"revisedText":"Chest pain","changed":false}""") }
        dictate()
        compose.waitFor("That didn't change anything in this field.")
        // The first revise request sent the field's key and the transcribed instruction.
        val sent = backend.requestsTo("/v2/ai/revise-field").first().body.readUtf8()
        assertTrue(sent, sent.contains("\"field\":\"problemDescription\"") && sent.contains("\"instruction\":\"add that it is severe\""))
    }

    @Test fun dictatedVitalsShowTheChangesAndKeepAppliesThem() {
        shadowOf(backend.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        backend.routes["/ai/transcribe"] = { json("""{"transcription":"pulse 90, sweating"}""") }
        backend.routes["/v2/ai/revise-vitals"] = {
            json("""{"values":{"pulse":"90","avpu":"A"},"changed":["pulse"],"unmapped":"sweating","warnings":["Pulse is high"]}""")
        }
        openReport(MedicalSummary(circulation_pulse_per_min = "80", avpu = "A"), tab = "Findings")
        dictate()
        // Changed vitals are listed as old value → new value.
        compose.waitFor("Pulse (bpm): 80 → 90")
        // Words that are not vital signs and the server's warnings are shown with the changes.
        listOf("Not a vital sign — add it to another field:", "sweating", "Pulse is high").forEach { assertTrue(it, compose.shows(it)) }
        clickDesc("Keep this edit")
        compose.until { !compose.shows("Keep this edit?") }
        assertEquals("90", ConversationStore.currentReport()?.circulation_pulse_per_min)
    }

    @Test fun myLocationOffersNearestPortsAndPortSearchFillsPortAndEta() {
        shadowOf(backend.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = backend.app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A last known fix is already there, so the location can be read at once.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = 3.0 })
        backend.routes["/maritime/nearest-port"] = { json("""{"ports":[{"name":"Rotterdam","country":"NL","unlocode":"NLRTM","lat":51.95,"lon":4.14}]}""") }
        backend.routes["/maritime/search-ports"] = {
            if (it.requestUrl!!.queryParameter("q") == "hamb") json("""{"ports":[{"name":"Hamburg","country":"DE","unlocode":"DEHAM","lat":53.54,"lon":9.97}]}""").setBodyDelay(1, TimeUnit.SECONDS)
            else json("""{"ports":[]}""")
        }
        // The profile lands after the fix: the fix stays, the profile fills the blanks.
        backend.signIn()
        val me = backend.routes["/auth/me"]!!
        // The profile reply is delayed two seconds so it arrives after the fix has been filled in.
        backend.routes["/auth/me"] = { me(it).setBodyDelay(2, TimeUnit.SECONDS) }
        openReport(MedicalSummary())
        click("Use my location")
        compose.waitFor("Rotterdam · NL · NLRTM")
        compose.waitFor("MV Aurora")
        assertTrue(compose.shows("51.50000, 3.00000"))
        click("Rotterdam · NL · NLRTM")
        // Picking the port fills the ETA at the profile's speed.
        compose.waitFor("~4 h 11 min")

        clickDesc("Edit Destination Port")
        // zzz gets an empty list back and shows the no-match state.
        compose.onNode(hasSetTextAction()).performTextReplacement("zzz")
        compose.waitFor("No matching ports")
        // The reply for hamb is delayed one second so the searching state can be seen.
        compose.onNode(hasSetTextAction()).performTextReplacement("hamb")
        compose.waitFor("Searching ports…")
        compose.waitFor("Hamburg · DE · DEHAM")
        click("Hamburg · DE · DEHAM")
        compose.waitFor("~23 h 32 min")
        assertEquals("Hamburg", ConversationStore.currentReport()?.destination)
    }

    @Test fun pdfIsSavedAndOpenedAndEmailedWithErrorsInTheBanner() {
        val pdf = "%PDF-1.4 report".toByteArray()
        backend.routes["/ai/generate-pdf"] = { MockResponse().setHeader("Content-Type", "application/pdf").setBody(okio.Buffer().write(pdf)) }
        backend.routes["/ai/email-pdf"] = { json("""{"message":"Report sent to ana@ship.test"}""") }
        openReport(MedicalSummary(problemDescription = "Chest pain"))
        click("Download PDF")
        var opened: Intent? = null
        // The first activity started after Download PDF must be the viewer intent.
        compose.until { shadowOf(backend.app).nextStartedActivity?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW to "application/pdf", opened!!.action to opened!!.type)
        // The file the viewer opens holds exactly the bytes the server sent.
        assertEquals(pdf.toList(), backend.app.contentResolver.openInputStream(opened!!.data!!)!!.readBytes().toList())

        click("Email PDF")
        compose.waitFor("Email Sent")
        assertTrue(compose.shows("Report sent to ana@ship.test"))
        click("OK")
        // An email failure shows the server's detail text.
        backend.routes["/ai/email-pdf"] = { json("""{"detail":"Mail server down"}""", 502) }
        click("Email PDF")
        compose.waitFor("Mail server down")
    }

    @Test fun startNewClearsTheReportAndBackClosesKeepingTheDraft() {
        ConversationStore.set(listOf(ChatMessage("user", "I cut my hand.")))
        ConversationStore.setCurrentReport(MedicalSummary(allergies = "Old note"))
        openReport(tab = "Problem")
        compose.waitFor("Old note")
        // Start new asks first, then clears the conversation, the report and the saved draft.
        clickDesc("Start a new report")
        compose.waitFor("Start a new report?")
        click("Start new")
        compose.until { !compose.shows("Old note") && compose.shows("Any allergies?") }
        assertTrue(ConversationStore.conversation.value.isEmpty() && ConversationStore.currentReport() == null)
        assertNull(DraftStore(backend.app).load())

        editField("Allergies", "Latex")
        clickDesc("Back")
        compose.waitFor("Close this report?")
        click("Close")
        compose.waitFor("Note Taker")
        // Closing keeps the edit in the saved draft.
        tickUntil { DraftStore(backend.app).load()?.summary?.allergies == "Latex" }
    }

    @Test fun afterARestartAnUnfinishedDraftIsOfferedForResume() {
        // What a closed app left behind, read at start as MarinaApp does.
        DraftStore(backend.app).save(ReportDraft(sessionId = "s1", savedAtMs = 1, summary = MedicalSummary(allergies = "Latex")))
        ConversationStore.attach(DraftStore(backend.app), backend.app.appScope)
        openReport()
        // The draft's notice offers both resuming and starting new.
        compose.waitFor("Marina closed before this report was sent.")
        assertTrue(compose.shows("Start new"))
        click("Resume")
        compose.onNodeWithText("Problem").performClick()
        compose.waitFor("Latex")
    }

    /** A silent 8 kHz mono WAV of [seconds]. */
    private fun wav(seconds: Int): ByteArray {
        // Zeroed samples: 8 000 samples per second at 2 bytes each is 16 000 bytes per second, so
        // 60 s is 960 000 bytes.
        val data = 16_000 * seconds
        // A 44-byte RIFF header: the RIFF size is 36 + data (total minus its 8-byte id and size),
        // then a 16-byte fmt chunk for PCM with 1 channel, 8 000 Hz, 16 000 bytes per second,
        // 2-byte blocks and 16 bits, then the data chunk.
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data).array()
    }
}
