package eu.lanlaren.app.util

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import eu.lanlaren.app.data.local.DraftStore
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.math.sqrt

/**
 * Raw-PCM recorder. Reads 16-bit PCM from [AudioRecord] on a worker thread and writes it
 * into WAV segment files.
 *
 * Lifecycle: call [start] once, record continuously, call [pause] / [resume] to skip or keep
 * writing audio, call [rotate] to write the WAV header of the current segment and open a new
 * one, and [stop] / [cancel] to finalize.
 */
class SegmentedAudioRecorder(private val context: Context) {

    var onError: ((String) -> Unit)? = null

    private val sampleRate = 16_000
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    private val channelCount = 1
    private val bitsPerSample = 16

    private val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat).let {
        // A zero or negative result is an error code, so fall back to 32000 bytes, one second of
        // 16 kHz mono 16-bit audio.
        if (it <= 0) sampleRate * 2 else it
    }
    private val bufferSize = minBufferSize * 2  // headroom

    private var audioRecord: AudioRecord? = null
    @Volatile private var running = false
    @Volatile private var paused = false
    @Volatile private var onErrorPending: String? = null  // set and delivered by rotate()
    @Volatile private var latestAmplitude: Float = 0.05f

    // Synchronized access to the file writer + bookkeeping.
    private val lock = Any()
    private var currentFile: File? = null
    private var currentRaf: RandomAccessFile? = null
    private var currentDataBytes: Long = 0
    private var segmentIndex: Int = 0
    private var readerThread: Thread? = null

    // Per-(re)start session id baked into every segment filename.
    private var sessionId: String = UUID.randomUUID().toString()

    /**
     * Start recording. Throws [IllegalStateException] when the [AudioRecord] fails to
     * initialize (e.g. another app holds the mic).
     */
    fun start() {
        if (running) return
        // Release any AudioRecord left over from a previous run before setting up a new one.
        releaseRecord()
        // A fresh session id and index zero keep this run's filenames apart from earlier runs.
        segmentIndex = 0
        sessionId = UUID.randomUUID().toString()
        val ar = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            channelConfig,
            audioFormat,
            bufferSize,
        )
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { ar.release() }
            throw IllegalStateException("Microphone unavailable — it may be in use by another app.")
        }
        // Open segment + start BEFORE publishing [ar] to [audioRecord]. A throw from
        // openSegment/startRecording releases the record and discards the segment here.
        try {
            openSegment(segmentIndex)
            ar.startRecording()
        } catch (e: Exception) {
            runCatching { ar.release() }
            synchronized(lock) {
                runCatching { currentRaf?.close() }
                currentRaf = null
                currentFile?.delete()
                currentFile = null
                currentDataBytes = 0
            }
            audioRecord = null
            throw e
        }
        audioRecord = ar
        // Set after audioRecord is published so the reader's first pass already sees the record.
        running = true
        paused = false
        readerThread = thread(name = "SegmentedAudioReader", isDaemon = false) {
            readLoop()
        }
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

    /** Current segment file path while it's still being written. */
    fun currentSegmentPath(): String? = synchronized(lock) { currentFile?.absolutePath }

    /**
     * Finalize the current segment and start a new one. Returns the finalized segment file
     * or null if there was nothing to finalize.
     */
    fun rotate(): File? {
        val finished: File? = synchronized(lock) {
            // openSegment takes lock again, which works because JVM monitors are reentrant;
            // segmentIndex is bumped first so the new file never reuses the finished one's name.
            val f = finalizeSegmentLocked()
            segmentIndex += 1
            try {
                openSegment(segmentIndex)
            } catch (e: Exception) {
                // Couldn't open the new segment (e.g. storage full). Flag it and mark !running
                // so no more audio is produced; the error is delivered outside the lock below.
                running = false
                onErrorPending = "Storage full — recording stopped. Free up space and try again."
            }
            f
        }
        // Deliver any pending error. Cleared after delivery so it fires at most once.
        onErrorPending?.let { msg ->
            onErrorPending = null
            releaseRecord()
            onError?.invoke(msg)
        }
        return finished
    }

    /**
     * Stop recording and return the finalized last-segment file. Earlier segments were already
     * returned by [rotate] calls during the session.
     */
    fun stop(): File? {
        // After a reader failure the segment written so far is still open and is finalized below.
        if (!running && currentSegmentPath() == null) return null
        running = false
        joinReader()
        // Finalizing under lock means a write already in progress completes before the header is
        // stamped, even if the timed join gave up.
        val last = synchronized(lock) { finalizeSegmentLocked() }
        releaseRecord()
        return last
    }

    /** Stop and delete whatever's on disk for this session. */
    fun cancel() {
        running = false
        joinReader()
        synchronized(lock) {
            runCatching { currentRaf?.close() }
            currentRaf = null
            currentFile?.delete()
            currentFile = null
        }
        releaseRecord()
    }

    /** RMS amplitude in [0.05, 1] — sampled by the read loop, exposed for the UI meter. */
    fun amplitude(): Float = latestAmplitude

    // ----- Internal ------------------------------------------------------------------------

    private fun readLoop() {
        val buf = ByteArray(bufferSize)
        var failCount = 0
        while (running) {
            val ar = audioRecord ?: break
            val read = ar.read(buf, 0, buf.size)
            if (read < 0) {
                fail("Recording stopped — the microphone became unavailable.")
                return
            }
            if (read == 0) continue
            latestAmplitude = rmsLevel(buf, read)
            // Amplitude is still updated while paused so the meter keeps moving, but the audio
            // itself is dropped.
            if (paused) continue
            val wrote = synchronized(lock) {
                // Between segments or after a failed rotate there is no file, and that counts as
                // success so it is never tallied as a write failure.
                val raf = currentRaf ?: return@synchronized true
                try {
                    raf.write(buf, 0, read)
                    currentDataBytes += read
                    true
                } catch (e: Exception) {
                    false
                }
            }
            if (!wrote) {
                failCount += 1
                // Only consecutive failures count, since any successful write resets failCount to
                // zero.
                if (failCount >= MAX_WRITE_FAILURES) {
                    fail("Storage full — recording stopped. Free up space and try again.")
                    return
                }
            } else {
                failCount = 0
            }
        }
    }

    /** Stop everything and surface a reason. */
    private fun fail(message: String) {
        running = false
        releaseRecord()
        onError?.invoke(message)
    }

    private fun openSegment(idx: Int) {
        val file = File(DraftStore.segmentDir(context), "note-segment-$sessionId-$idx.wav")
        val raf = RandomAccessFile(file, "rw")
        // Reserve room for the 44-byte WAV header — written on finalize once we know the size.
        try {
            raf.setLength(0)
            raf.write(ByteArray(44))
        } catch (e: Exception) {
            runCatching { raf.close() }
            throw e
        }
        synchronized(lock) {
            currentFile = file
            currentRaf = raf
            currentDataBytes = 0
        }
    }

    /** [lock] must be held by the caller. */
    private fun finalizeSegmentLocked(): File? {
        val f = currentFile
        val dataBytes = currentDataBytes
        val raf = currentRaf
        if (raf != null) {
            try {
                writeWavHeader(raf, dataBytes)
            } catch (_: Exception) {}
            try { raf.close() } catch (_: Exception) {}
        }
        currentRaf = null
        currentFile = null
        currentDataBytes = 0
        if (f == null) return null
        // A segment holding only the reserved header is deleted rather than returned.
        if (dataBytes <= 0L) {
            // Empty segment — discard it.
            f.delete()
            return null
        }
        return f
    }

    private fun joinReader() {
        try { readerThread?.join(500) } catch (_: Exception) {}
        readerThread = null
    }

    private fun releaseRecord() {
        audioRecord?.let { ar ->
            runCatching { if (ar.recordingState == AudioRecord.RECORDSTATE_RECORDING) ar.stop() }
            runCatching { ar.release() }
        }
        audioRecord = null
        // Resets the meter to its floor once no record is live.
        latestAmplitude = 0.05f
    }

    private fun rmsLevel(buf: ByteArray, length: Int): Float {
        var sum = 0.0
        var n = 0
        var i = 0
        while (i + 1 < length) {
            // Low byte is masked and the high byte keeps its sign, giving a signed little-endian
            // 16-bit sample: bytes 0x18, 0xFC give 24 or -1024 = -1000.
            val s = ((buf[i].toInt() and 0xFF) or (buf[i + 1].toInt() shl 8)).toDouble()
            sum += s * s
            n += 1
            i += 2
        }
        if (n == 0) return 0.05f
        val rms = sqrt(sum / n)
        // RMS is scaled so 6000 maps to full scale and clamped to the 0.05 floor: RMS 3000 gives
        // 0.5, silence gives 0.05.
        return (rms / 6000.0).toFloat().coerceIn(0.05f, 1f)
    }

    private fun writeWavHeader(raf: RandomAccessFile, dataLen: Long) {
        // RIFF size counts everything after its own 8 bytes: 36 header bytes plus audio, so one
        // second (32000 bytes) gives 32036.
        val totalDataLen = 36L + dataLen
        // 16000 times 1 times 16 divided by 8 is 32000 bytes per second; blockAlign is 2 bytes per
        // frame.
        val byteRate = sampleRate * channelCount * bitsPerSample / 8
        val blockAlign = channelCount * bitsPerSample / 8
        val header = ByteArray(44)
        putAscii(header, 0, "RIFF")
        putInt(header, 4, totalDataLen.toInt())
        putAscii(header, 8, "WAVE")
        putAscii(header, 12, "fmt ")
        // 16 is the PCM fmt chunk length and format code 1 marks uncompressed PCM.
        putInt(header, 16, 16)
        putShort(header, 20, 1)
        putShort(header, 22, channelCount.toShort())
        putInt(header, 24, sampleRate)
        putInt(header, 28, byteRate)
        putShort(header, 32, blockAlign.toShort())
        putShort(header, 34, bitsPerSample.toShort())
        putAscii(header, 36, "data")
        putInt(header, 40, dataLen.toInt())
        raf.seek(0)
        raf.write(header)
    }

    /**
     * Little-endian: 32000 (0x7D00) becomes 00 7D 00 00.
     */
    private fun putInt(arr: ByteArray, off: Int, v: Int) {
        arr[off] = (v and 0xFF).toByte()
        arr[off + 1] = ((v shr 8) and 0xFF).toByte()
        arr[off + 2] = ((v shr 16) and 0xFF).toByte()
        arr[off + 3] = ((v shr 24) and 0xFF).toByte()
    }

    private fun putShort(arr: ByteArray, off: Int, v: Short) {
        val i = v.toInt()
        arr[off] = (i and 0xFF).toByte()
        arr[off + 1] = ((i shr 8) and 0xFF).toByte()
    }

    private fun putAscii(arr: ByteArray, off: Int, s: String) {
        for (i in s.indices) arr[off + i] = s[i].code.toByte()
    }

    private companion object {
        /** Consecutive write failures before the recording is torn down. */
        const val MAX_WRITE_FAILURES = 20
    }
}
