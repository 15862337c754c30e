package eu.lanlaren.app.util

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Ordered queue of audio segment files, transcribed one at a time by [drain].
 *
 * [transcribe] reports success and failure through [Result], so a failure
 * that may clear up on a later drain can be told apart from one that never
 * will: the former stays at the head of the queue, the latter is dropped
 * and reported through the gap callback.
 *
 * ### Concurrency
 * [drain] runs under [mutex]. [epoch] makes a [drain] that was already
 * suspended inside [transcribe] when [restore] / [purge] replaced the queue
 * abandon cleanly instead of emitting a result for a segment that no longer
 * exists.
 */
internal class SegmentQueue(
    private val transcribe: suspend (File) -> Result<String>,
    private val gapMarker: String = "[unintelligible audio]",
    /** Max attempts per segment before a failure with an HTTP code is given up on. */
    private val maxAttempts: Int = 3,
) {
    enum class Outcome { DRAINED, UNREACHABLE, ABANDONED }

    private val items = mutableListOf<File>()
    /**
     * Counts are keyed by absolute path and cleared along with the queue, so a restored file
     * starts again from zero.
     */
    private val attempts = mutableMapOf<String, Int>()
    private val mutex = Mutex()

    /**
     * Incremented by [restore] and [purge]. A [drain] that suspended inside
     * [transcribe] compares this against the value captured when it started
     * and abandons (without side effects) when it no longer matches — the
     * queue has been swapped out from under it.
     */
    private var epoch = 0

    val size: Int get() = items.size
    val isEmpty: Boolean get() = items.isEmpty()
    fun paths() = items.map { it.absolutePath }

    /** The absolute paths of every segment this queue still holds. */
    fun livePaths(): Set<String> = paths().toSet()

    fun add(file: File) {
        items += file
    }

    fun restore(files: List<File>) {
        epoch++
        items.clear()
        attempts.clear()
        items.addAll(files)
    }

    fun purge() {
        epoch++
        items.forEach { it.delete() }
        items.clear()
        attempts.clear()
    }

    /**
     * Drains queued segments in order until the queue is empty
     * ([Outcome.DRAINED]), a failure leaves the head segment in place
     * ([Outcome.UNREACHABLE]), or the queue was replaced while [transcribe]
     * was suspended ([Outcome.ABANDONED]):
     *  - Success: a non-blank transcript goes to [onText], file deleted.
     *  - Permanent failure (HTTP 4xx other than 401, 403, 408 and 429):
     *    file deleted, [onGap] signaled with [gapMarker].
     *  - Any other result: the attempt counter increments. Once [maxAttempts]
     *    is reached on an error that carries an HTTP code, the file is
     *    deleted and [onGap] signaled with [gapMarker]; otherwise the segment
     *    stays at the head and the drain stops.
     */
    suspend fun drain(
        onText: (String) -> Unit,
        onGap: (String) -> Unit = {},
    ): Outcome = mutex.withLock {
        val myEpoch = epoch
        while (items.isNotEmpty()) {
            if (epoch != myEpoch) return@withLock Outcome.ABANDONED
            val file = items.first()
            val result = transcribe(file)
            // A restore or purge may have replaced the queue while transcribe was suspended. The
            // head then no longer belongs to this drain, so it leaves items, attempts and
            // callbacks untouched.
            if (epoch != myEpoch) return@withLock Outcome.ABANDONED
            // Guard against a removal that slipped in while transcribe()
            // was suspended without the epoch changing.
            if (items.firstOrNull() != file) return@withLock Outcome.ABANDONED
            when {
                result is Result.Success -> {
                    val text = result.data.trim()
                    if (text.isNotBlank()) onText(text)
                    // The file is deleted even on a blank transcript, and a silent segment emits
                    // no gap marker.
                    file.delete(); attempts.remove(file.absolutePath); items.removeAt(0)
                }
                result is Result.Error && isPermanent(result) -> {
                    file.delete(); attempts.remove(file.absolutePath); items.removeAt(0)
                    onGap(gapMarker)
                }
                else -> {
                    val n = (attempts[file.absolutePath] ?: 0) + 1
                    attempts[file.absolutePath] = n
                    // Only an error with an HTTP code can exhaust its retries;
                    // anything else keeps the segment at the head indefinitely.
                    val exhausted =
                        n >= maxAttempts && result is Result.Error && result.code != null
                    if (exhausted) {
                        file.delete(); attempts.remove(file.absolutePath); items.removeAt(0)
                        onGap(gapMarker)
                    } else {
                        // The head and its count stay, so the next drain retries this segment
                        // first.
                        return@withLock Outcome.UNREACHABLE
                    }
                }
            }
        }
        Outcome.DRAINED
    }

    private fun isPermanent(error: Result.Error): Boolean {
        val code = error.code ?: return false
        // Only 4xx counts as permanent, minus 401, 403, 408 and 429. For example, 404 drops the
        // segment at once, while 500 or 429 goes through the retry count.
        return code != 401 && code != 403 && code != 408 && code != 429 && code in 400..499
    }
}
