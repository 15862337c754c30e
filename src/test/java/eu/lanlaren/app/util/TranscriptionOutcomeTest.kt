/*
 * Unit tests for SegmentQueue and UtteranceSession, using empty temporary files as audio and
 * lambdas that return a chosen Result in place of a transcriber. The queue tests show which errors
 * drop a segment with a gap marker, which keep it at the head, and that a dropped or transcribed
 * segment's file is deleted. The session test checks that abandoning an utterance while its
 * transcription is pending discards the late reply.
 */
package eu.lanlaren.app.util

import eu.lanlaren.app.util.SegmentQueue.Outcome.DRAINED
import eu.lanlaren.app.util.SegmentQueue.Outcome.UNREACHABLE
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TranscriptionOutcomeTest {
    @get:Rule val tmp = TemporaryFolder()
    private fun segment(name: String) = tmp.newFile(name)
    private val GAP = "[unintelligible audio]"

    @Test fun permanentFailureDropsTheSegmentWithAGapAndDrainingGoesOn() = runBlocking {
        // A 400 counts as permanent. "bad" is dropped with a gap marker, and "good" is delivered
        // trimmed.
        val answers = mapOf("bad" to Result.Error("Unreadable audio", 400), "good" to Result.Success(" chest pain "))
        val q = SegmentQueue({ answers.getValue(it.name) })
        val files = listOf(segment("bad"), segment("good")).onEach(q::add)
        val out = mutableListOf<String>()
        assertEquals(DRAINED, q.drain(onText = { out += it }, onGap = { out += it }))
        assertEquals(listOf(GAP, "chest pain"), out)
        assertTrue(q.isEmpty && files.none(File::exists))
    }

    @Test fun retryableFailureStaysAtTheHeadUntilItsAttemptsAreExhausted() = runBlocking {
        // 429 is retried up to maxAttempts; an error without an HTTP code (no connection) never runs out.
        val q = SegmentQueue({ if (it.name == "busy") Result.Error("Busy", 429) else Result.Error("Network error") }, maxAttempts = 3)
        val busy = segment("busy").also(q::add)
        val offline = segment("offline").also(q::add)
        val gaps = mutableListOf<String>()
        // After two failed attempts, "busy" is still queued and no gap has been reported.
        repeat(2) { assertEquals(UNREACHABLE, q.drain(onText = {}, onGap = { gaps += it })) }
        assertTrue(busy.exists() && gaps.isEmpty())
        // Further drains use up busy's three attempts and replace it with one gap. "offline" never
        // runs out of attempts, so every drain still returns UNREACHABLE, and it is the only
        // segment left.
        repeat(5) { assertEquals(UNREACHABLE, q.drain(onText = {}, onGap = { gaps += it })) }
        assertEquals(listOf(GAP), gaps)
        assertFalse(busy.exists())
        assertEquals(listOf(offline.absolutePath), q.paths())
    }

    @Test fun abandonedUtteranceDropsItsLateResultAndAudio() = runBlocking {
        val session = UtteranceSession()
        val audio = segment("utterance")
        val reply = CompletableDeferred<Result<String>>()
        val outcome = async { session.submit(audio) { reply.await() } }
        // yield lets submit start and suspend on the pending reply before abandon runs.
        yield()
        session.abandon()
        reply.complete(Result.Success("too late"))
        // The success that arrives after abandon is ignored, and the audio file is deleted.
        assertEquals(UtteranceSession.Outcome.Abandoned, outcome.await())
        assertFalse(audio.exists())
    }
}
