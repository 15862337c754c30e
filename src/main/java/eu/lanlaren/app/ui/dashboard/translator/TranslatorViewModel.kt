/*
 * Runs a spoken two-way translation between a patient and an officer, driven by two state flows:
 * uiState holds languages, phase, recording, processing, playback and error flags, and messages
 * holds the conversation bubbles. A turn starts with startRecording and ends with stopRecording,
 * which launches transcribeAndTranslate: the audio is transcribed through the UtteranceSession,
 * the text is translated by AiRepository, and the translation is spoken. Failed transcriptions and
 * translations are flagged on their messages and retried one at a time when isOnline turns true.
 * backToSetup and clearConversation abandon the session so running turns drop their results, and
 * prepareReport hands the conversation to ConversationStore and emits a navigation event.
 */
package eu.lanlaren.app.ui.dashboard.translator

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import eu.lanlaren.app.data.model.ai.ChatMessage
import eu.lanlaren.app.data.repository.AiRepository
import eu.lanlaren.app.ui.common.Language
import eu.lanlaren.app.ui.common.SUPPORTED_LANGUAGES
import eu.lanlaren.app.ui.store.ConversationStore
import eu.lanlaren.app.util.AudioPlayer
import eu.lanlaren.app.util.AudioRecorder
import eu.lanlaren.app.util.Result
import eu.lanlaren.app.util.UtteranceSession
import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

class TranslatorViewModel(
    private val aiRepository: AiRepository,
    private val audioRecorder: AudioRecorder,
    private val audioPlayer: AudioPlayer,
    private val isOnline: StateFlow<Boolean>,
    officerLanguageCode: String = "en",
) : ViewModel() {

    /**
     * Ids start at 1 through pre-increment and are never reset, so clearing the conversation
     * cannot reuse an id that an in-flight callback still compares against.
     */
    private var messageCounter = 0L
    private fun nextId() = ++messageCounter

    /**
     * SUPPORTED_LANGUAGES must contain an "en" entry; otherwise first() throws and construction
     * fails whenever the given code is unknown.
     */
    private val _uiState = MutableStateFlow(
        // Officer language from the given code, falling back to English.
        TranslatorUiState(
            officerLanguage = SUPPORTED_LANGUAGES.firstOrNull { it.code == officerLanguageCode }
                ?: SUPPORTED_LANGUAGES.first { it.code == "en" },
        )
    )
    val uiState: StateFlow<TranslatorUiState> = _uiState

    private val _messages = MutableStateFlow<List<TranslatorMessage>>(emptyList())
    val messages: StateFlow<List<TranslatorMessage>> = _messages

    // Fires once per prepareReport() — the composable navigates to the report flow on each emission.
    private val _navigateToReport = Channel<Unit>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each event to a single collector, and the buffer keeps events sent while
     * no collector is active instead of dropping them.
     */
    val navigateToReport: Flow<Unit> = _navigateToReport.receiveAsFlow()

    // One token guards in-flight turns: abandoning the session (language switch, start over,
    // clearing the conversation) invalidates any turn that is still running.
    private val session = UtteranceSession()

    init {
        // Retry any failed transcription / translation when connectivity returns.
        viewModelScope.launch {
            // A StateFlow replays its current value and skips repeats, so this runs once at start
            // if already online and then once per offline-to-online transition.
            isOnline.filter { it }.collect { retryPending() }
        }
    }

    /**
     * Each trigger retries at most one message, and transcription failures take precedence over
     * translation failures; anything still failed waits for the next reconnect or a manual retry.
     */
    private fun retryPending() {
        if (_uiState.value.isProcessing) return
        val pendingTranscription = _messages.value.firstOrNull {
            it.transcribeFailed && it.pendingAudioPath != null
        }
        if (pendingTranscription != null) {
            retryTranscription(pendingTranscription.id)
            return
        }
        val pendingTranslation = _messages.value.firstOrNull { it.translationFailed }
        if (pendingTranslation != null) retryTranslation(pendingTranslation.id)
    }

    fun setPatientLanguage(language: Language) {
        _uiState.value = _uiState.value.copy(patientLanguage = language)
    }

    fun setOfficerLanguage(language: Language) {
        _uiState.value = _uiState.value.copy(officerLanguage = language)
    }

    fun begin() {
        _uiState.value = _uiState.value.copy(phase = TranslatorPhase.ACTIVE)
    }

    fun openLanguagePicker() {
        _uiState.value = _uiState.value.copy(showLanguagePicker = true)
    }

    fun closeLanguagePicker() {
        _uiState.value = _uiState.value.copy(showLanguagePicker = false)
    }

    // Resets the conversation and returns to the language-setup screen; any in-flight turn
    // is invalidated through the session token.
    fun backToSetup() {
        // Playback and any recording stop first, then the session is abandoned so running turns
        // discard their results, and only then is the list emptied.
        stopSpeaking()
        // A recording still running is stopped and its audio dropped.
        if (_uiState.value.recordingSpeaker != null) audioRecorder.cancel()
        session.abandon()
        _messages.value = emptyList()
        _uiState.value = _uiState.value.copy(
            phase = TranslatorPhase.SETUP,
            recordingSpeaker = null,
            isProcessing = false,
            errorMessage = null,
        )
    }

    /**
     * Only one recording may run at a time and none while a turn is processing; if start() throws,
     * recordingSpeaker stays null, so the user can simply try again.
     */
    fun startRecording(speaker: Speaker) {
        if (_uiState.value.recordingSpeaker != null || _uiState.value.isProcessing) return

        try {
            audioRecorder.start()
            _uiState.value = _uiState.value.copy(recordingSpeaker = speaker)
        } catch (e: Exception) {
            _uiState.value = _uiState.value.copy(errorMessage = "Failed to start recording: ${e.message}")
        }
    }

    fun stopRecording() {
        val speaker = _uiState.value.recordingSpeaker ?: return
        // isProcessing is set before the recorder stops, so startRecording is blocked for the
        // whole turn.
        _uiState.value = _uiState.value.copy(recordingSpeaker = null, isProcessing = true)

        val file = audioRecorder.stop()
        if (file == null) {
            _uiState.value = _uiState.value.copy(isProcessing = false, errorMessage = "Recording failed")
            return
        }

        val patientLang = _uiState.value.patientLanguage.code
        val officerLang = _uiState.value.officerLanguage.code
        // The direction follows the speaker: with patient "de" and officer "en", a PATIENT turn
        // goes de to en and an OFFICER turn goes en to de.
        val sourceLang = if (speaker == Speaker.PATIENT) patientLang else officerLang
        val targetLang = if (speaker == Speaker.PATIENT) officerLang else patientLang

        viewModelScope.launch {
            transcribeAndTranslate(file, speaker, sourceLang, targetLang)
        }
    }

    // Transcribe via the session, translate, and update the messages — used both by a fresh
    // recording and by retrying a failed transcription (existingId != null).
    private suspend fun transcribeAndTranslate(
        audioFile: File,
        speaker: Speaker,
        sourceLang: String,
        targetLang: String,
        existingId: Long? = null,
    ) {
        // The token is taken before any suspension so that stillCurrent can later detect an
        // abandon that happened during translation.
        val token = session.token()
        // An abandoned turn returns without clearing isProcessing, because the methods that
        // abandon the session reset that flag themselves.
        when (val outcome = session.submit(audioFile) { aiRepository.transcribe(it, sourceLang) }) {
            is UtteranceSession.Outcome.Abandoned -> return
            is UtteranceSession.Outcome.NotSent -> {
                // Keep the recording so the transcription can be retried.
                val id = existingId ?: nextId()
                // A first failure adds a placeholder with empty text that keeps the audio path; a
                // failed retry only sets the flag again on the existing placeholder.
                if (existingId == null) {
                    _messages.value = _messages.value + TranslatorMessage(
                        id = id, speaker = speaker, original = "",
                        transcribeFailed = true, pendingAudioPath = audioFile.absolutePath,
                    )
                } else {
                    _messages.value = _messages.value.map {
                        if (it.id == id) it.copy(transcribeFailed = true) else it
                    }
                }
                _uiState.value = _uiState.value.copy(
                    isProcessing = false,
                    errorMessage = outcome.message,
                )
                return
            }
            is UtteranceSession.Outcome.Captured -> {
                // On a successful retry the placeholder is removed and the text is appended under
                // a fresh id, so the turn moves to the end of the list; if the text is blank, the
                // turn simply disappears.
                if (existingId != null) _messages.value = _messages.value.filter { it.id != existingId }
                val originalText = outcome.text
                if (originalText.isBlank()) {
                    _uiState.value = _uiState.value.copy(
                        isProcessing = false,
                        errorMessage = "No speech detected. Please try again.",
                    )
                    return
                }

                val messageId = nextId()
                _messages.value = _messages.value + TranslatorMessage(
                    id = messageId,
                    speaker = speaker,
                    original = originalText,
                )

                // When both languages match, no translation is requested: the translation stays
                // null, translationFailed stays false and nothing is spoken.
                val translationText = if (sourceLang == targetLang) null
                    else translateSilently(originalText, sourceLang, targetLang)
                // If the session was abandoned while translating, the message update and the
                // isProcessing reset are both skipped.
                if (!session.stillCurrent(token)) return
                // A null result from a real translation marks the bubble as failed; for example,
                // de to en returning null leaves the original shown and makes the bubble a target
                // for retryPending.
                val translationFailed = sourceLang != targetLang && translationText == null

                _messages.value = _messages.value.map { msg ->
                    if (msg.id == messageId) {
                        msg.copy(
                            translation = translationText,
                            translationLang = if (translationText != null) targetLang else null,
                            translationFailed = translationFailed,
                        )
                    } else msg
                }
                _uiState.value = _uiState.value.copy(isProcessing = false)

                if (!translationText.isNullOrBlank()) speak(messageId, translationText, targetLang)
            }
        }
    }

    // A failed transcription stays retryable: the pipeline re-runs on the kept recording.
    fun retryTranscription(id: Long) {
        // Retries are refused while another turn is processing, and a message without a kept
        // recording cannot be retried.
        if (_uiState.value.isProcessing) return
        val message = _messages.value.firstOrNull { it.id == id } ?: return
        val path = message.pendingAudioPath ?: return
        val file = File(path)
        // When the recording file is gone, the placeholder is removed, since there is nothing left
        // to transcribe.
        if (!file.exists()) {
            _messages.value = _messages.value.filter { it.id != id }
            _uiState.value = _uiState.value.copy(errorMessage = "That recording is no longer available.")
            return
        }
        // Languages are read now, not from when the turn was recorded, so a language change since
        // the failure changes the retry's direction.
        val patientLang = _uiState.value.patientLanguage.code
        val officerLang = _uiState.value.officerLanguage.code
        val sourceLang = if (message.speaker == Speaker.PATIENT) patientLang else officerLang
        val targetLang = if (message.speaker == Speaker.PATIENT) officerLang else patientLang

        // Clearing the flag before launching keeps retryPending from picking the same message
        // again; a further failure sets it back.
        _messages.value = _messages.value.map {
            if (it.id == id) it.copy(transcribeFailed = false) else it
        }
        _uiState.value = _uiState.value.copy(isProcessing = true, errorMessage = null)
        viewModelScope.launch {
            transcribeAndTranslate(file, message.speaker, sourceLang, targetLang, id)
        }
    }

    /**
     * Every non-Success result becomes null, so callers only learn that translation failed, never
     * why; no error message is shown.
     */
    private suspend fun translateSilently(text: String, from: String, to: String): String? {
        return when (val result = aiRepository.translate(text, from, to)) {
            is Result.Success -> result.data
            else -> null
        }
    }

    /**
     * Unlike retryTranscription, this neither checks nor sets isProcessing; a failed attempt
     * returns quietly and leaves translationFailed true.
     */
    fun retryTranslation(id: Long) {
        val message = _messages.value.firstOrNull { it.id == id } ?: return
        val patientLang = _uiState.value.patientLanguage.code
        val officerLang = _uiState.value.officerLanguage.code
        val sourceLang = if (message.speaker == Speaker.PATIENT) patientLang else officerLang
        val targetLang = if (message.speaker == Speaker.PATIENT) officerLang else patientLang
        // Same-language pairs are never translated, so there is nothing to retry.
        if (sourceLang == targetLang) return
        viewModelScope.launch {
            val translated = translateSilently(message.original, sourceLang, targetLang) ?: return@launch
            _messages.value = _messages.value.map {
                if (it.id == id) {
                    it.copy(translation = translated, translationLang = targetLang, translationFailed = false)
                } else it
            }
            if (translated.isNotBlank()) speak(id, translated, targetLang)
        }
    }

    // Plays the synthesized translation for a bubble — and stops it again when that same
    // bubble's button is tapped a second time.
    fun toggleSpeak(message: TranslatorMessage) {
        // A second tap on the bubble that owns playback stops it, whether synthesis is still
        // loading or the audio is playing.
        if (_uiState.value.speakingMessageId == message.id) {
            stopSpeaking()
            return
        }
        val text = message.translation?.takeIf { it.isNotBlank() } ?: return
        val lang = message.translationLang ?: return
        speak(message.id, text, lang)
    }

    /**
     * speakingMessageId marks which bubble owns playback; every later step compares against it, so
     * a stop or a newer speak call overrides this one.
     */
    private fun speak(messageId: Long, text: String, lang: String) {
        if (text.isBlank()) return
        // One play button drives one clip: a new one stops whatever's playing first.
        audioPlayer.stop()
        _uiState.value = _uiState.value.copy(speakingMessageId = messageId, ttsLoading = true)
        viewModelScope.launch {
            when (val result = aiRepository.synthesizeSpeech(text, lang)) {
                is Result.Success -> {
                    // Synthesis may finish after the user stopped playback or chose another
                    // bubble; the clip is then dropped unplayed.
                    if (_uiState.value.speakingMessageId != messageId) return@launch
                    // ttsLoading covers synthesis only; speakingMessageId stays set while
                    // the audio actually plays and is cleared again via the
                    // audioPlayer.play() onFinished callback.
                    _uiState.value = _uiState.value.copy(ttsLoading = false)
                    audioPlayer.play(result.data) {
                        // Natural end of playback — clear the button back to "Play". Guarded
                        // against clobbering a newer play() that has since started.
                        if (_uiState.value.speakingMessageId == messageId) {
                            _uiState.value = _uiState.value.copy(
                                speakingMessageId = null,
                                ttsLoading = false,
                            )
                        }
                    }
                }
                Result.Loading -> Unit
                is Result.Error -> {
                    // A synthesis error only resets the button if this bubble still owns playback.
                    if (_uiState.value.speakingMessageId == messageId) {
                        _uiState.value = _uiState.value.copy(
                            speakingMessageId = null,
                            ttsLoading = false,
                        )
                    }
                }
            }
        }
    }

    /**
     * Clearing speakingMessageId here also makes any synthesis still pending discard its result.
     */
    fun stopSpeaking() {
        audioPlayer.stop()
        _uiState.value = _uiState.value.copy(speakingMessageId = null, ttsLoading = false)
    }

    /**
     * Playback is stopped so that audio does not continue once the ViewModel is gone.
     */
    override fun onCleared() {
        audioPlayer.stop()
        super.onCleared()
    }

    /**
     * Patient turns map to "user" and officer turns to "assistant"; every message goes in list
     * order with its original text only, and translations are not included.
     */
    fun prepareReport() {
        // Store the conversation for report generation
        val reportMessages = _messages.value.map { msg ->
            ChatMessage(
                role = if (msg.speaker == Speaker.PATIENT) "user" else "assistant",
                content = msg.original,
            )
        }

        ConversationStore.set(
            reportMessages,
            _uiState.value.patientLanguage.code,
            _uiState.value.officerLanguage.code,
        )
        // reportPrepared is never reset, so the channel event, not this flag, drives each
        // navigation; the result of trySend is ignored.
        _uiState.value = _uiState.value.copy(reportPrepared = true)
        // Fire a navigation event each time, not just flip a flag — see _navigateToReport.
        _navigateToReport.trySend(Unit)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    /**
     * Unlike backToSetup, this keeps the current phase and error message and leaves a running
     * recording alone.
     */
    fun clearConversation() {
        stopSpeaking()
        session.abandon()
        _messages.value = emptyList()
        // The abandoned turn returns without touching state, so its processing flag is cleared here.
        _uiState.value = _uiState.value.copy(isProcessing = false)
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds a TranslatorViewModel, so it is only
         * correct when asked for that class.
         */
        fun factory(
            aiRepository: AiRepository,
            audioRecorder: AudioRecorder,
            audioPlayer: AudioPlayer,
            isOnline: StateFlow<Boolean>,
            officerLanguageCode: String = "en",
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                TranslatorViewModel(
                    aiRepository,
                    audioRecorder,
                    audioPlayer,
                    isOnline,
                    officerLanguageCode,
                ) as T
        }
    }
}
