package eu.lanlaren.app.ui.report

import android.content.Context
import eu.lanlaren.app.data.repository.AiRepository
import eu.lanlaren.app.util.AudioPlayer
import eu.lanlaren.app.util.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * App-global single-active playback for the tap-to-hear affordance on AI
 * suggestion banners. Only one chip can speak at a time; tapping another
 * stops the previous.
 *
 * Uses [AudioPlayer] and [AiRepository.synthesizeSpeech]. Backed by a
 * singleton so all callers share one player instance.
 */
object SuggestionSpeaker {

    /**
     * SupervisorJob keeps one failed playback from cancelling the scope for later taps. Main keeps
     * all state changes on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var player: AudioPlayer? = null
    private var job: Job? = null

    internal val _speakingKey = MutableStateFlow<String?>(null)
    val speakingKey: StateFlow<String?> = _speakingKey

    /**
     * Toggle playback for [text] in BCP-47 [language]. Tapping the chip that
     * is already speaking stops it. Tapping while a different one speaks
     * cancels the previous and starts this one.
     */
    fun toggle(
        context: Context,
        ai: AiRepository,
        key: String,
        text: String,
        language: String,
    ) {
        if (_speakingKey.value == key) {
            stop()
            return
        }
        // This must run before the key is set, because stop() resets the key to null.
        stop()
        _speakingKey.value = key
        // The player is created once and reused. The application context is used so no activity is
        // held.
        val p = player ?: AudioPlayer(context.applicationContext).also { player = it }
        job = scope.launch {
            // A failed synthesis is treated the same as having no audio.
            val wav = (ai.synthesizeSpeech(text, language) as? Result.Success)?.data
            // A tap or stop() during synthesis changed the owner, so this stale result must not
            // play.
            if (_speakingKey.value != key) return@launch
            if (wav == null) {
                _speakingKey.value = null
                return@launch
            }
            // Clear ownership only if this chip still holds it - otherwise a
            // late onComplete of a chip we cut off would wipe the current
            // speaker's state.
            p.play(wav) { if (_speakingKey.value == key) _speakingKey.value = null }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        player?.stop()
        _speakingKey.value = null
    }
}
