package eu.lanlaren.app.util

import java.io.File

/**
 * Liveness for one captured utterance's trip to the transcriber.
 *
 * Every utterance takes a [token] when it is handed off, and [abandon] bumps the counter;
 * a result is only ever accepted while its token is still current.
 */
class UtteranceSession {

    private var epoch = 0

    /** Invalidate every token handed out so far. */
    fun abandon() {
        epoch++
    }

    /** Tag an utterance as it leaves for the transcriber. */
    fun token(): Int = epoch

    fun stillCurrent(token: Int): Boolean = token == epoch

    /**
     * Hand one captured utterance to [transcribe] and decide what to do with the answer.
     *
     * The audio is deleted once a transcript lands, and also when the session was abandoned
     * mid-flight.
     */
    suspend fun submit(
        audio: File,
        transcribe: suspend (File) -> Result<String>
    ): Outcome {
        val sent = token()
        // The token is taken before suspending and checked after, so an abandon during
        // transcription wins over any result.
        val r = transcribe(audio)
        if (!stillCurrent(sent)) {
            audio.delete()
            return Outcome.Abandoned
        }
        return when (r) {
            is Result.Success -> {
                // Audio is deleted only on success; a failed send keeps the file so the caller
                // still holds it.
                audio.delete()
                Outcome.Captured(r.data)
            }
            is Result.Error -> Outcome.NotSent(audio, r.message)
            else -> Outcome.NotSent(audio, "Network error")
        }
    }

    sealed interface Outcome {
        /** The transcribed text. */
        data class Captured(val text: String) : Outcome
        /** The session was abandoned while this utterance was in flight; its audio was deleted. */
        object Abandoned : Outcome
        /** Transcription failed; [audio] is kept. */
        data class NotSent(val audio: File, val message: String) : Outcome
    }
}
