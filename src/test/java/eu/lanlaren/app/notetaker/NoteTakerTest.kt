/*
 * Drives the Note Taker tab end to end under Robolectric. TestBackend answers HTTP routes and
 * feeds the recorder's audio, and the Compose rule reads what the screen shows. Each recording
 * test signs in, launches MainActivity through the backend and then moves time forward with
 * waitFor, which advances the main looper in step with the wall clock so segment timers fire as
 * they would on a device. Assertions check on-screen text, request counts per route, the files in
 * DraftStore's segment directory, and the view model taken from the navigation stores by
 * reflection. The routes set in routes() are defaults that single tests replace before they start
 * recording, and etaAndCoordinateRules calls the view model's static helpers directly.
 */
package eu.lanlaren.app.notetaker

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.RECORD_AUDIO
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelStore
import androidx.navigation.NavControllerViewModel
import androidx.test.core.app.ActivityScenario
import eu.lanlaren.app.MainActivity
import eu.lanlaren.app.TestBackend
import eu.lanlaren.app.TestBackend.Companion.json
import eu.lanlaren.app.data.local.DraftStore
import eu.lanlaren.app.data.local.ReportDraft
import eu.lanlaren.app.data.model.ai.PortRecord
import eu.lanlaren.app.ui.dashboard.notetaker.NoteTakerViewModel
import eu.lanlaren.app.ui.store.ConversationStore
import eu.lanlaren.app.util.RecordingService
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Note Taker tab (issue 6), from MainActivity, with AudioRecord fed by TestBackend.speaking. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp") // tall enough that every live summary card is composed
class NoteTakerTest {
    private val backend = TestBackend()
    private val compose = createEmptyComposeRule()
    /**
     * The backend is the outer rule, so its app and server are ready before the compose rule
     * starts and are torn down only after it ends.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)
    /**
     * Stays null in tests that never launch the activity, such as etaAndCoordinateRules, so
     * stopRecorder skips the discard for them.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val app get() = backend.app
    /**
     * Recomputed on every read so the expected date matches the clock at the moment of the
     * assertion, written as day/month/year in the default locale.
     */
    private val today get() = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())

    @Before fun routes() {
        // Default transcription for every segment; tests that need silence, an empty transcript or
        // another sentence install their own route first.
        backend.routes["/ai/transcribe"] = { json("""{"transcription":"Chest pain since noon."}""") }
        // The summary echoes the transcript as the problem, and names the patient.
        backend.routes["/v2/ai/extract"] = { r ->
            val said = Json.parseToJsonElement(r.body.clone().readUtf8()).jsonObject["conversation"]!!
                .jsonArray.joinToString(" ") { it.jsonObject["content"]!!.jsonPrimitive.content }
            json("""{"summary":{"patientFirstName":"John","problemDescription":${JsonPrimitive(said)}}}""")
        }
    }

    /**
     * Discards any recording after each test; runCatching swallows failures, such as a view model
     * that can't be found, so cleanup never hides the test's own result.
     */
    @After fun stopRecorder() { runCatching { scenario?.let { noteTaker().discard() } } }

    /** Waits with the main looper's clock following real time, so the 5-second segments hold 5 s of fed audio. */
    private fun waitFor(ms: Long = 10_000, done: () -> Boolean) {
        // Each poll advances the main looper by exactly the wall time since the previous poll,
        // e.g. a poll that took 25 ms moves the looper clock 25 ms, keeping the recorder's segment
        // timer in step with the audio fed in real time.
        var last = System.currentTimeMillis()
        compose.waitUntil(ms) {
            // The sleep gives the recording and network threads real time to run between polls.
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            done()
        }
    }
    /**
     * Waits until ms of wall time have passed, with 5 s of slack on the timeout; pass(1_000)
     * therefore idles the looper about one second in roughly 20 ms steps.
     */
    private fun pass(ms: Long) = System.currentTimeMillis().let { t -> waitFor(ms + 5_000) { System.currentTimeMillis() - t >= ms } }
    /**
     * True when at least one node shows the text, so repeated text on screen does not fail the
     * check.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String, ms: Long = 10_000) = waitFor(ms) { has(text) }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun clickCd(cd: String) = compose.onNodeWithContentDescription(cd).performClick()
    private fun count(path: String) = backend.requestsTo(path).size
    /**
     * Names of the segment files still on disk; the !! fails the test if the directory can't be
     * listed.
     */
    private fun segments() = DraftStore.segmentDir(app).list()!!.toList()

    private fun startRecording() {
        backend.signIn()
        // Granting the microphone first lets the start button record at once, without the
        // permission request that job1 exercises.
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        scenario = backend.launch()
        clickCd("Start recording")
        waitText("Recording…")
    }

    private fun stop() {
        // The stop icon only asks for confirmation; the Stop button in that prompt ends the
        // recording.
        clickCd("Stop Recording")
        click("Stop")
    }

    /** The tab's view model, from the Dashboard entry's store, to read the waveform it draws. */
    @Suppress("UNCHECKED_CAST")
    private fun noteTaker(): NoteTakerViewModel {
        lateinit var vm: NoteTakerViewModel
        // Reads NavControllerViewModel's private viewModelStores map by reflection and searches
        // every back-stack entry's store; single() fails if no NoteTakerViewModel or more than one
        // is found.
        scenario!!.onActivity { a ->
            val nav = NavControllerViewModel.getInstance(a.viewModelStore)
            val stores = NavControllerViewModel::class.java.getDeclaredField("viewModelStores")
                .apply { isAccessible = true }.get(nav) as Map<String, ViewModelStore>
            vm = stores.values.flatMap { s -> s.keys().map { s[it] } }.filterIsInstance<NoteTakerViewModel>().single()
        }
        return vm
    }

    @Test fun job1_micAskedThenNotificationTimerWaveformAndPause() {
        backend.signIn()
        scenario = backend.launch()
        // This test does not grant the microphone beforehand, so the first tap must request
        // exactly RECORD_AUDIO; the test then grants it and calls the activity's result callback
        // itself, as the system dialog would.
        clickCd("Start recording")
        scenario!!.onActivity { a ->
            val ask = shadowOf(a).lastRequestedPermission
            assertEquals(listOf(RECORD_AUDIO), ask.requestedPermissions.toList())
            shadowOf(app).grantPermissions(RECORD_AUDIO)
            a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        }
        waitText("Recording…")
        // Robolectric only records the started service, so the test builds and starts it by hand
        // to see the notification that service posts.
        val service = shadowOf(app).nextStartedService
        assertEquals(RecordingService::class.java.name, service.component!!.className)
        Robolectric.buildService(RecordingService::class.java, service).create().startCommand(0, 1)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Recording…", shown.extras.getString(Notification.EXTRA_TEXT))

        waitText("00:02")
        val vm = noteTaker()
        assertTrue(vm.uiState.value.amplitudes.last() > 0.5f) // the fed tone
        backend.speaking = false
        // With speaking off, the last amplitude must settle at the 0.05 floor rather than at zero.
        waitFor { vm.uiState.value.amplitudes.last() == 0.05f } // silence: the floor

        clickCd("Pause")
        waitText("Paused")
        // The clock read at the pause must still be on screen two seconds later, formatted as
        // mm:ss, e.g. 75 s shows as 01:15.
        val at = vm.uiState.value.elapsedSeconds
        pass(2_000)
        assertTrue(has("%02d:%02d".format(at / 60, at % 60)))
        clickCd("Resume")
        // After Resume the clock moves one second past the paused value, e.g. a pause at 3 s
        // expects 00:04.
        waitText("%02d:%02d".format((at + 1) / 60, (at + 1) % 60))
    }

    @Test fun job2_fiveSecondSegmentFillsLiveSummaryBesideProfileAndClock() {
        startRecording()
        // Ship name, call sign, officer and today's date come from the profile and the clock,
        // before any speech has been transcribed.
        waitText("MV Aurora")
        listOf("9HA1", "Ana Silva", today).forEach { assertTrue(it, has(it)) }
        // Matches nodes whose text is a UTC offset such as UTC+02:00; exactly one must be
        // composed.
        val utc = SemanticsMatcher("UTC±hh:mm") { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("UTC[+-]\\d\\d:\\d\\d").matches(it.text) }
        }
        assertEquals(1, compose.onAllNodes(utc).fetchSemanticsNodes().size)
        // Nothing is transcribed until the first five-second segment closes.
        assertEquals(0, count("/ai/transcribe"))
        waitText("Chest pain since noon.", 12_000) // no button pressed: the timer's segment
        assertTrue(has("John"))
        // One segment gives exactly one transcription and one extraction.
        assertEquals(1, count("/ai/transcribe"))
        assertEquals(1, count("/v2/ai/extract"))
    }

    @Test fun job3_deviceFixGivesNearestPortAndBothEtas() {
        backend.routes["/maritime/nearest-port"] =
            { json("""{"ports":[{"name":"Rotterdam","unlocode":"NLRTM","lat":51.95,"lon":4.14}]}""") }
        backend.routes["/maritime/search-ports"] =
            { json("""{"ports":[{"name":"Hamburg","unlocode":"DEHAM","lat":53.54,"lon":9.97}]}""") }
        // The summary names Hamburg as destination, which later produces the second ETA from the
        // search-ports route.
        backend.routes["/v2/ai/extract"] = { json("""{"summary":{"destination":"Hamburg"}}""") }
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(GPS_PROVIDER, true)
        startRecording()
        waitFor { lm.getLocationUpdateListeners(GPS_PROVIDER).isNotEmpty() } // no last fix: one update asked for
        lm.simulateLocation(Location(GPS_PROVIDER).apply { latitude = 51.5; longitude = 3.0 })
        waitText("~4 h 11 min") // 50 nm to Rotterdam at the profile's 12 kn
        // The fix is shown to five decimals and the nearest port by its code.
        assertTrue(has("51.50000, 3.00000") && has("NLRTM"))
        // After the single fix the update listener is removed, so no location updates keep
        // running.
        assertTrue(lm.getLocationUpdateListeners(GPS_PROVIDER).isEmpty())
        assertEquals(1, compose.onAllNodesWithContentDescription("Use my location").fetchSemanticsNodes().size)
        waitText("~23 h 32 min", 12_000) // the destination the summary names
        assertTrue(has("Hamburg"))
    }

    @Test fun job4_updateNowTranscribesAndExtractsAtOnce() {
        // The default echo route is kept so that every extraction after the first still names the
        // patient.
        val echo = backend.routes["/v2/ai/extract"]!!
        var extracts = 0 // only the first parse names the incident time
        backend.routes["/v2/ai/extract"] = { r ->
            if (extracts++ == 0) json("""{"summary":{"incidentTime":"08:15","problemDescription":"Chest pain since noon."}}""") else echo(r)
        }
        startRecording()
        pass(1_000)
        // Pausing after one second stops the segment timer, so only Update now can cause the
        // transcription and extraction counted next.
        clickCd("Pause") // the timer rotates nothing while paused
        click("Update now")
        waitText("Chest pain since noon.")
        assertTrue(has("08:15"))
        // Exactly one request to each route shows Update now sends the partial segment and
        // extracts straight away.
        assertEquals(1, count("/ai/transcribe"))
        assertEquals(1, count("/v2/ai/extract"))
        clickCd("Resume")
        pass(1_000)
        click("Update now")
        // The second update goes through the echo route, which adds the patient's first name.
        waitText("John")
        assertTrue(has("08:15")) // a later parse without it keeps the incident time
    }

    @Test fun job5_stopOpensReportSeededFromLiveSummaryOrSaysNoSpeech() {
        // An empty transcription together with silent audio is the no-speech case.
        backend.routes["/ai/transcribe"] = { json("""{"transcription":""}""") }
        backend.speaking = false
        startRecording()
        pass(1_000)
        stop()
        // An empty transcript at stop shows the no-speech message and brings back the start
        // button, with no extraction at all.
        waitText("No speech detected. Please try again.")
        assertTrue(compose.onAllNodesWithContentDescription("Start recording").fetchSemanticsNodes().isNotEmpty())
        assertEquals(0, count("/v2/ai/extract"))

        backend.routes["/ai/transcribe"] = { json("""{"transcription":"Chest pain since noon."}""") }
        backend.speaking = true
        // The second session on the same screen records speech and reaches the report.
        clickCd("Start recording")
        waitText("Recording…")
        pass(1_000)
        stop()
        waitText("Medical Report")
        waitText("John") // from the live summary; the report ran no extraction of its own
        // Across both sessions the extract route was hit only once.
        assertEquals(1, count("/v2/ai/extract"))
    }

    @Test fun job6_offlineSegmentsWaitThenWrapUpFinishesWhenLinkReturns() {
        startRecording()
        // With the server unreachable, the segment the timer closes is kept on disk instead of
        // transcribed.
        backend.reachable = false
        waitText("1 segment waiting to be transcribed", 12_000)
        assertTrue(has("Offline — audio is kept and sent when the connection returns"))
        stop()
        waitText("Couldn't finish the report — no connection")
        // Stopping closes a second segment, so two now wait.
        assertTrue(has("2 segments waiting to be transcribed"))
        // Retry while still offline leaves the Retry button in place.
        click("Retry")
        pass(500)
        assertTrue(has("Retry"))
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) } // the route drops while offline
        // Fifteen looper seconds pass with no network at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        backend.setValidatedNetwork() // and returns while the server is still down
        pass(1_000)
        backend.reachable = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)) // the monitor's next probe
        waitText("Medical Report")
        // Both kept segments reach the transcribe route once the server answers again.
        assertEquals(2, count("/ai/transcribe"))
    }

    @Test fun job7_discardDeletesAudioAndBlankReportHasOnlyProfileAndClock() {
        startRecording()
        pass(1_000)
        click("Update now")
        waitText("Chest pain since noon.")
        // Back during a recording asks before throwing the audio away.
        clickCd("Back")
        waitText("Discard this recording?")
        click("Discard")
        waitFor { compose.onAllNodesWithContentDescription("Start recording").fetchSemanticsNodes().isNotEmpty() }
        // Discard leaves no segment files and stops the recording service.
        assertEquals(emptyList<String>(), segments())
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        pass(1_000) // the draft's save: nothing left for the next start to restore
        // The draft saved after the discard holds an empty transcript, not the text that was on
        // screen.
        assertEquals("", DraftStore(app).load()!!.transcript)

        backend.reachable = false // a stalled wrap-up offers "Discard recording"
        clickCd("Start recording")
        waitText("Recording…")
        stop()
        waitText("Discard recording")
        click("Discard recording")
        waitText("Open a blank report")
        // The stalled wrap-up's discard also deletes its segment files.
        assertEquals(emptyList<String>(), segments())

        backend.reachable = true
        click("Open a blank report")
        waitText("Medical Report")
        waitText("MV Aurora")
        // The blank report carries the profile and date but not the patient name from the
        // discarded session.
        assertTrue(has("Ana Silva") && has(today) && !has("John"))
        assertEquals(1, count("/v2/ai/extract")) // the discarded recording's only
    }

    @Test fun job8_interruptedRecordingIsRestoredRecoveredAndFinished() {
        // A segment file from an earlier session, and the saved draft that lists it as pending
        // beside the transcript so far.
        val segment = File(DraftStore.segmentDir(app), "note-segment-before-0.wav").apply { writeBytes(ByteArray(3244)) }
        DraftStore(app).save(ReportDraft(sessionId = "before", savedAtMs = 0, transcript = "Crew member fell on deck.",
            pendingSegmentPaths = listOf(segment.absolutePath)))
        ConversationStore.attach(DraftStore(app), app.appScope) // what the next process start does
        backend.routes["/ai/transcribe"] = { json("""{"transcription":"He hurt his wrist."}""") }
        backend.signIn()
        scenario = backend.launch()
        waitText("Recovered an interrupted recording")
        // The pending segment from the draft is counted on screen as waiting.
        assertTrue(has("1 segment waiting to be transcribed"))
        pass(1_000)
        assertEquals(0, count("/ai/transcribe")) // online, yet it waits for the officer
        click("Finish report")
        waitText("Medical Report")
        // The extraction receives the saved transcript followed by the recovered segment's text,
        // joined with a space by the echo route.
        assertTrue(backend.requestsTo("/v2/ai/extract").single().body.readUtf8().contains("Crew member fell on deck. He hurt his wrist."))
        // The recovered segment file is deleted once it has been used.
        assertFalse(segment.exists())
    }

    @Test fun etaAndCoordinateRules() {
        // The origin is 0,0 and the port lies on the equator, so each 0.1 degree of longitude is
        // about 6 nm: at 12 kn, 6 nm takes 30 min.
        fun eta(lon: Double, knots: Int?) = NoteTakerViewModel.buildEta(0.0 to 0.0, PortRecord(lon = lon), knots)
        assertEquals("~1 min", eta(0.001, 12)) // 0.3 min, floored at one
        assertEquals("~30 min", eta(0.1, 12))
        assertEquals("~5 h", eta(1.0, 12)) // 60 nm
        // 1.5 degrees is about 90 nm; at 12 kn that is 7.5 h.
        assertEquals("~7 h 30 min", eta(1.5, 12))
        // About 3 nm at 1 kn: the minutes round up to 60 and the test expects that to carry into a
        // whole hour.
        assertEquals("~3 h", eta(0.04995, 1)) // 2 h 59.94 min
        // 30 degrees is about 1800 nm, 150 h at 12 kn, which the test expects as six whole days.
        assertEquals("~6 days", eta(30.0, 12))
        // No speed, a zero speed or no origin all give null instead of an ETA.
        assertNull(eta(1.0, null))
        assertNull(eta(1.0, 0))
        assertNull(NoteTakerViewModel.buildEta(null, PortRecord(lon = 1.0), 12))

        // Spaces around the numbers and the comma are accepted.
        assertEquals(12.5 to -3.25, NoteTakerViewModel.parseCoords(" 12.5 , -3.25 "))
        // Null input, one number, three numbers or hemisphere letters all give null.
        listOf(null, "12.5", "1, 2, 3", "N 12, E 3").forEach { assertNull(it, NoteTakerViewModel.parseCoords(it)) }
        val locale = Locale.getDefault()
        // formatLocation must write a dot decimal separator even under a German default locale, so
        // its output parses back; the finally restores the locale for the tests that follow.
        try {
            Locale.setDefault(Locale.GERMANY) // would write "51,50000"
            var field = ""
            NoteTakerViewModel.formatLocation({ field = it }, Location(GPS_PROVIDER).apply { latitude = 51.5; longitude = -3.0 })
            assertEquals("51.50000, -3.00000", field)
            assertEquals(51.5 to -3.0, NoteTakerViewModel.parseCoords(field))
        } finally {
            Locale.setDefault(locale)
        }
    }
}
