package eu.lanlaren.app.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

/**
 * Plays the 16-bit PCM WAV that text-to-speech returns through an [AudioTrack] streamed from a
 * worker thread. [play] calls onComplete on the main thread when the clip ends; [stop] cuts it
 * off without calling it. One clip at a time: a new [play] stops the previous one.
 */
class AudioPlayer(context: Context) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    /** The playing track; a worker whose track is no longer current leaves quietly. */
    private var current: AudioTrack? = null

    fun play(bytes: ByteArray, onComplete: () -> Unit) {
        stop()
        val (rate, channels, pcm) = parseWav(bytes)
        val mask = if (channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(rate)
                    .setChannelMask(mask)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT), CHUNK))
            .build()
        synchronized(lock) { current = track }
        // The clip's length in wall-clock time; the last buffer written is still playing when
        // write() returns.
        val durationNs = pcm.size / (2L * channels) * 1_000_000_000L / rate
        thread(name = "AudioPlayer") {
            val endAt = System.nanoTime() + durationNs
            try {
                track.play()
                var offset = 0
                // Written in chunks so a stop() takes effect between them.
                while (isCurrent(track) && offset < pcm.size) {
                    val n = track.write(pcm, offset, minOf(CHUNK, pcm.size - offset))
                    if (n <= 0) break
                    offset += n
                }
                while (isCurrent(track) && System.nanoTime() < endAt) Thread.sleep(20)
            } catch (_: Exception) {
            }
            runCatching { track.release() }
            val finished = synchronized(lock) { (current === track).also { if (it) current = null } }
            if (finished) mainHandler.post(onComplete)
        }
    }

    fun stop() {
        val track = synchronized(lock) { current.also { current = null } } ?: return
        // pause + flush drops the queued audio at once; the worker releases the track.
        runCatching {
            track.pause()
            track.flush()
        }
    }

    private fun isCurrent(track: AudioTrack) = synchronized(lock) { current === track }

    /** Sample rate, channel count and samples of a WAV: walks the chunks to "fmt " and "data". */
    private fun parseWav(b: ByteArray): Triple<Int, Int, ByteArray> {
        fun le(at: Int, n: Int) =
            (0 until n).fold(0) { v, i -> v or ((b[at + i].toInt() and 0xFF) shl (8 * i)) }
        var rate = 16_000
        var channels = 1
        var pos = 12
        while (pos + 8 <= b.size) {
            val id = String(b, pos, 4, Charsets.US_ASCII)
            val len = le(pos + 4, 4)
            val body = pos + 8
            if (id == "fmt " && body + 8 <= b.size) {
                channels = le(body + 2, 2)
                rate = le(body + 4, 4)
            }
            // A streamed WAV may carry a placeholder length; the data then runs to the end.
            if (id == "data") {
                val end = if (len in 0..b.size - body) body + len else b.size
                return Triple(rate, channels, b.copyOfRange(body, end))
            }
            pos = body + maxOf(len, 0) + (len and 1)
        }
        return Triple(rate, channels, ByteArray(0))
    }

    private companion object {
        const val CHUNK = 8192
    }
}
