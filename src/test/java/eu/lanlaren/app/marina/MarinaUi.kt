package eu.lanlaren.app.marina

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import eu.lanlaren.app.TestBackend
import eu.lanlaren.app.TestBackend.Companion.json
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** Shared steps of the interview and translator tests: tap, wait, pick a language, the AI routes. */
fun ComposeTestRule.has(m: SemanticsMatcher) = onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
fun ComposeTestRule.waitFor(m: SemanticsMatcher, ms: Long = 15_000) = waitUntil(ms) { has(m) }
fun ComposeTestRule.waitText(text: String, ms: Long = 15_000) = waitFor(hasText(text, substring = true), ms)
fun ComposeTestRule.tap(text: String) = onNode(hasText(text, substring = true) and hasClickAction()).performClick()
fun ComposeTestRule.tapDesc(desc: String, i: Int = 0) = onAllNodes(hasContentDescription(desc) and hasClickAction())[i].performClick()

/** Opens the [index]th language drop-down (0 patient, 1 officer) and picks [name]. */
fun ComposeTestRule.pickLanguage(index: Int, name: String) {
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText) and hasClickAction())[index].performClick()
    waitForIdle()
    onAllNodes(hasText(name, substring = true) and hasClickAction()).run { get(fetchSemanticsNodes().size - 1) }.performClick()
}

/** Records one turn on the [i]th mic: tap, let the fed tone run, tap the recording mic again. */
fun ComposeTestRule.recordTurn(i: Int = 0) {
    tapDesc("Record", i)
    stopTurn()
}

fun ComposeTestRule.stopTurn() {
    waitText("Recording…")
    Thread.sleep(700)
    tap("Recording…")
}

val RecordedRequest.text: String get() = body.clone().readUtf8()

/** The "language" part of a transcription upload. */
val RecordedRequest.sttLanguage: String? get() = Regex("name=\"language\"[\\s\\S]*?\r\n\r\n(\\w+)").find(text)?.groupValues?.get(1)

/** A silent 16 kHz mono WAV of [seconds], what the text-to-speech route answers. */
fun wav(seconds: Double): MockResponse {
    val n = (seconds * 32_000).toInt()
    val b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + n).put("WAVE".toByteArray()).put("fmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(n)
    return MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(b.array()))
}

/**
 * The AI routes: interview turns numbered "Question N" at stage N (done after [doneAfter] turns),
 * translations as "tr <text>", [heard] as the transcript, a [speech]-second clip read aloud.
 */
fun TestBackend.aiRoutes(heard: String = "It hurts here", speech: Double = 0.2, doneAfter: Int = 99) {
    var turn = 0
    routes["/ai/interview/chat"] = { turn++; json("""{"state":{"stage":$turn},"reply":"Question $turn","done":${turn > doneAfter}}""") }
    routes["/ai/translate"] = { json("""{"translation":"tr ${Regex("\"text\":\"([^\"]*)\"").find(it.text)!!.groupValues[1]}"}""") }
    routes["/ai/transcribe"] = { json("""{"transcription":"$heard"}""") }
    routes["/ai/tts"] = { wav(speech) }
    routes["/v2/ai/extract"] = { json("""{"summary":{"patientFirstName":"Jonas"}}""") }
}
