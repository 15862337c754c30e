package eu.lanlaren.app.util

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * Records one utterance per [start]/[stop] into an "utterance-" WAV file in cacheDir: 16 kHz mono
 * 16-bit PCM read from [AudioRecord] on a worker thread, the form the transcription endpoint takes.
 */
class AudioRecorder(private val context: Context) {

    private val sampleRate = 16_000

    private var audioRecord: AudioRecord? = null
    private var file: File? = null
    private var raf: RandomAccessFile? = null
    private var dataBytes = 0L
    private var readerThread: Thread? = null
    @Volatile private var running = false
    /** Loudest sample since the last [maxAmplitude] call. */
    @Volatile private var peak = 0

    /** Throws [IllegalStateException] when the microphone cannot be opened. */
    fun start() {
        if (running) return
        val minBuffer = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        ).let { if (it <= 0) sampleRate * 2 else it }
        val ar = AudioRecord(
            MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, minBuffer * 2,
        )
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            ar.release()
            throw IllegalStateException("Microphone unavailable — it may be in use by another app.")
        }
        val f = File(context.cacheDir, "utterance-${System.currentTimeMillis()}.wav")
        // Room for the 44-byte header, written on stop once the length is known.
        raf = RandomAccessFile(f, "rw").apply { setLength(0); write(ByteArray(44)) }
        file = f
        dataBytes = 0
        peak = 0
        ar.startRecording()
        audioRecord = ar
        running = true
        readerThread = thread(name = "AudioRecorder") { readLoop(ar, minBuffer) }
    }

    /** Stops and returns the WAV file, or null when nothing was recorded. */
    fun stop(): File? {
        val f = finishRecording() ?: return null
        // Under the lock, so a write the timed join gave up on finishes before the header.
        synchronized(this) {
            raf?.let { out ->
                runCatching { writeWavHeader(out, dataBytes) }
                runCatching { out.close() }
            }
            raf = null
        }
        if (dataBytes <= 0) {
            f.delete()
            return null
        }
        return f
    }

    /** Stops and deletes the recording. */
    fun cancel() {
        val f = finishRecording() ?: return
        synchronized(this) {
            runCatching { raf?.close() }
            raf = null
        }
        f.delete()
    }

    /** Peak amplitude (0..32767) since the previous call, for the level meter. */
    fun maxAmplitude(): Int = peak.also { peak = 0 }

    /** Deletes utterance files left in cacheDir except those in [keep] (absolute paths). */
    fun sweepOrphans(keep: Set<String>) {
        context.cacheDir.listFiles { f -> f.name.startsWith("utterance-") }?.forEach {
            if (it.absolutePath !in keep && it != file) it.delete()
        }
    }

    /** Ends the read loop and releases the microphone; returns the file being recorded. */
    private fun finishRecording(): File? {
        if (!running) return null
        running = false
        runCatching { readerThread?.join(500) }
        readerThread = null
        audioRecord?.let { ar ->
            runCatching { ar.stop() }
            ar.release()
        }
        audioRecord = null
        return file.also { file = null }
    }

    private fun readLoop(ar: AudioRecord, size: Int) {
        val buf = ByteArray(size)
        while (running) {
            val read = ar.read(buf, 0, buf.size)
            if (read < 0) break
            if (read == 0) continue
            var i = 0
            var loudest = peak
            while (i + 1 < read) {
                val s = (buf[i].toInt() and 0xFF) or (buf[i + 1].toInt() shl 8)
                loudest = maxOf(loudest, abs(s.toShort().toInt()))
                i += 2
            }
            peak = loudest.coerceAtMost(32767)
            // A failed write (e.g. storage full) ends the capture; stop() returns what was kept.
            val wrote = synchronized(this) {
                runCatching { raf?.let { it.write(buf, 0, read); dataBytes += read } }.isSuccess
            }
            if (!wrote) break
        }
    }

    private fun writeWavHeader(out: RandomAccessFile, dataLen: Long) {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt((36 + dataLen).toInt()).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(sampleRate)
            .putInt(sampleRate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(dataLen.toInt())
        out.seek(0)
        out.write(header.array())
    }
}
