package eu.lanlaren.app.ui.dashboard.marina

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import eu.lanlaren.app.data.model.ai.ChatMessage
import eu.lanlaren.app.data.model.ai.InterviewResponse
import eu.lanlaren.app.data.repository.AiRepository
import eu.lanlaren.app.ui.common.Language
import eu.lanlaren.app.ui.common.SUPPORTED_LANGUAGES
import eu.lanlaren.app.ui.store.ConversationStore
import eu.lanlaren.app.util.AudioPlayer
import eu.lanlaren.app.util.AudioRecorder
import eu.lanlaren.app.util.Result
import eu.lanlaren.app.util.UtteranceSession
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import java.io.File

/**
 * ViewModel for the shared doctor/patient interview (Marina Mode).
 *
 *  - The patient's speech is transcribed in the patient's language. The
 *    bubble shows the original text and, when the two languages differ,
 *    a translation into the doctor's language.
 *  - The assistant interviewer's questions are shown with a translation
 *    into the patient's language when the two differ, and are read aloud
 *    in the doctor's language.
 */
class MarinaModeViewModel(
    private val aiRepository: AiRepository,
    private val audioRecorder: AudioRecorder,
    private val audioPlayer: AudioPlayer,
    /**
     * Live connectivity signal. Voice transcription needs the network, so
     * when connectivity returns and a recorded utterance is waiting in the
     * "retry" state, it's picked back up automatically — the user doesn't
     * have to re-record it.
     */
    private val isOnline: StateFlow<Boolean>,
    /** Code of the initial doctor's language; falls back to English when it isn't supported. */
    private val officerLanguageCode: String = "en"
) : ViewModel() {

    /**
     * If the code is not in SUPPORTED_LANGUAGES, English is used. first() throws when "en" is
     * missing from the list.
     */
    private val _uiState = MutableStateFlow(
        MarinaModeUiState(
            officerLanguage = SUPPORTED_LANGUAGES.find { it.code == officerLanguageCode }
                ?: SUPPORTED_LANGUAGES.first { it.code == "en" }
        )
    )
    val uiState: StateFlow<MarinaModeUiState> = _uiState

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages

    private val _displayMessages = MutableStateFlow<List<DisplayMessage>>(emptyList())
    val displayMessages: StateFlow<List<DisplayMessage>> = _displayMessages

    /**
     * receiveAsFlow hands each event to one collector only, so a navigation fires once even if
     * collected again later.
     */
    private val _navigateToReport = Channel<Unit>(Channel.BUFFERED)
    val navigateToReport: Flow<Unit> = _navigateToReport.receiveAsFlow()

    /** Opaque interview state carried between turns. */
    private var interviewState: JsonObject? = null
    private var interviewStarted = false

    /** Runs the transcription of recorded utterances; see [UtteranceSession]. */
    private val session = UtteranceSession()

    private var messageCounter = 0L

    /**
     * Ids start at 1 and resetToSetup never resets the counter. An id therefore stays unique for
     * the ViewModel's lifetime, so a coroutine that finishes after a reset cannot match a newer
     * bubble.
     */
    private fun nextId(): Long = ++messageCounter

    init {
        audioRecorder.sweepOrphans(emptySet())
        // Connectivity came back while a transcription was waiting: retry
        // it automatically so the user doesn't have to re-record.
        viewModelScope.launch {
            // A StateFlow replays its current value and skips repeats of an equal value. This runs
            // once at start when already online, and then on each offline-to-online change.
            isOnline.filter { it }.collect {
                retryPendingUtterances()
            }
        }
    }

    /**
     * Re-attempts the first failed utterance that still has its recorded
     * audio ([DisplayMessage.pendingAudioPath] set, [DisplayMessage.failed]
     * true). Does nothing while a transcription or a reply is in progress.
     */
    internal fun retryPendingUtterances() {
        if (_uiState.value.isTranscribing || _uiState.value.isLoading) return
        // Only the first waiting recording is retried; any others wait for the next reconnect.
        // Failed text bubbles have no audio path and are never retried automatically.
        val msg = _displayMessages.value.firstOrNull { it.failed && it.pendingAudioPath != null } ?: return
        retry(msg.id)
    }

    fun setPatientLanguage(language: Language) {
        _uiState.value = _uiState.value.copy(patientLanguage = language)
    }

    fun setOfficerLanguage(language: Language) {
        _uiState.value = _uiState.value.copy(officerLanguage = language)
    }

    fun beginInterview() {
        if (_uiState.value.isLoading) return
        _uiState.value = _uiState.value.copy(phase = MarinaPhase.INTERVIEW)
        startInterview()
    }

    private fun startInterview() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            // A null message and null state ask for the opening question of a new interview.
            when (val result = aiRepository.interviewChat(
                patientMessage = null,
                state = null,
                patientLanguage = _uiState.value.patientLanguage.code,
                officerLanguage = _uiState.value.officerLanguage.code
            )) {
                is Result.Success -> {
                    val resp = result.data
                    // interviewStarted becomes true only on success, and sendMessage, skipStage
                    // and recognized speech are ignored until then.
                    interviewState = resp.state
                    interviewStarted = true

                    _messages.value = listOf(
                        ChatMessage(role = "assistant", content = resp.reply)
                    )

                    _uiState.value = _uiState.value.copy(isLoading = false, currentStage = extractStage(resp.state))

                    val patient = _uiState.value.patientLanguage
                    val officer = _uiState.value.officerLanguage
                    // The assistant's reply is in the doctor's language and is translated for the
                    // patient.
                    val translation = if (patient.code != officer.code) {
                        translateSilently(
                            text = resp.reply,
                            sourceLanguage = officer.code,
                            targetLanguage = patient.code
                        )
                    } else null

                    val bubble = DisplayMessage(
                        id = nextId(),
                        role = "assistant",
                        content = resp.reply,
                        translation = translation
                    )
                    // Replaces rather than appends, so the opening question is always the first
                    // bubble.
                    _displayMessages.value = listOf(bubble)

                    // Speak the opening question in the doctor's language —
                    // tracked via the message's own id so its bubble shows
                    // the stop toggle.
                    speakMessage(bubble.id, resp.reply, officer.code)
                }
                Result.Loading -> Unit
                is Result.Error -> {
                    _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = result.message)
                }
            }
        }
    }

    fun startRecording() {
        // Starting to record stops any playback and clears its toggle.
        stopSpeaking()
        try {
            audioRecorder.start()
            // A previous error is cleared only when recording actually starts.
            _uiState.value = _uiState.value.copy(isRecording = true, errorMessage = null)
        } catch (e: Exception) {
            _uiState.value = _uiState.value.copy(errorMessage = "Failed to start recording: ${e.message}")
        }
    }

    /** Stops the recording and transcribes it in the background. */
    fun stopRecording() {
        // The flag is set before stop() so retries stay blocked from this point.
        _uiState.value = _uiState.value.copy(isRecording = false, isTranscribing = true)
        val audioFile = audioRecorder.stop()
        if (audioFile == null) {
            _uiState.value = _uiState.value.copy(isTranscribing = false, errorMessage = "Recording failed")
            return
        }
        viewModelScope.launch { transcribeAndSend(audioFile) }
    }

    /**
     * Transcribes [audioFile] and sends the result as a patient message.
     * [existingId] is set when this is a [retry] of an already-shown failed
     * bubble. Feedback differs by outcome — see [UtteranceSession.Outcome]:
     * - [UtteranceSession.Outcome.Captured]: drop the failed bubble, send.
     * - [UtteranceSession.Outcome.NotSent]: show (or keep) a failed bubble
     *   holding the audio, update the error message.
     * - [UtteranceSession.Outcome.Abandoned]: nothing to do.
     */
    private suspend fun transcribeAndSend(audioFile: File, existingId: Long? = null) {
        // Transcribe in the PATIENT's language — that's what the recording
        // contains.
        val sttLangCode = _uiState.value.patientLanguage.code
        // The language is read before the suspend, so changing it mid-transcription does not
        // affect this recording. Abandoned leaves every flag alone; resetToSetup, which calls
        // session.abandon(), clears isTranscribing itself.
        when (val outcome = session.submit(audioFile) { file -> aiRepository.transcribe(file, sttLangCode) }) {
            is UtteranceSession.Outcome.Abandoned -> return
            is UtteranceSession.Outcome.Captured -> {
                if (existingId != null) {
                    // This utterance made it — drop the earlier failed
                    // bubble, it's superseded.
                    _displayMessages.value = _displayMessages.value.filter { it.id != existingId }
                }
                val recognized = outcome.text
                // If the interview is not running, recognized text is dropped and only
                // isTranscribing is cleared. A blank result also shows an error.
                if (recognized.isNotBlank() && interviewStarted) {
                    // isTranscribing is cleared later, inside sendMessage's coroutine.
                    sendMessage(recognized)
                } else {
                    _uiState.value = _uiState.value.copy(
                        isTranscribing = false,
                        errorMessage = if (recognized.isBlank()) "No speech detected. Please try again."
                                else null
                    )
                }
            }
            is UtteranceSession.Outcome.NotSent -> {
                if (existingId == null) {
                    // Transport failure of a live recording: show the
                    // recording itself as a failed bubble so tapping it
                    // retries without recording again.
                    val msgId = nextId()
                    // The bubble has empty content and keeps the file path, which retry and the
                    // reconnect listener use.
                    _displayMessages.value = _displayMessages.value + DisplayMessage(
                        id = msgId,
                        role = "user",
                        content = "",
                        failed = true,
                        pendingAudioPath = audioFile.absolutePath
                    )
                    _uiState.value = _uiState.value.copy(isTranscribing = false, errorMessage = outcome.message)
                } else {
                    // A retry whose transport failed again: leave the
                    // existing bubble in place, failed/waiting, rather than
                    // growing the list.
                    _displayMessages.value = _displayMessages.value.map {
                        // retry() had set failed to false; this puts it back so the bubble can be
                        // tapped again.
                        if (it.id == existingId) it.copy(failed = true) else it
                    }
                    _uiState.value = _uiState.value.copy(isTranscribing = false, errorMessage = outcome.message)
                }
            }
        }
    }

    /**
     * Re-attempts a failed utterance. An audio-backed bubble (recording
     * that failed transcription) re-transcribes from its still-on-disk
     * [DisplayMessage.pendingAudioPath]; a text-backed bubble (message
     * that failed the chat call) simply re-sends the text.
     */
    fun retry(id: Long) {
        // At most one transcription or chat call runs at a time through retry.
        if (_uiState.value.isLoading || _uiState.value.isTranscribing) return
        val msg = _displayMessages.value.firstOrNull { it.id == id } ?: return

        val audioPath = msg.pendingAudioPath
        if (audioPath != null) {
            val audioFile = File(audioPath)
            // The recording is gone from disk, so the bubble cannot be retried and is removed.
            if (!audioFile.exists()) {
                _displayMessages.value = _displayMessages.value.filter { it.id != id }
                _uiState.value = _uiState.value.copy(errorMessage = "That recording is no longer available.")
                return
            }
            // Clearing failed while the retry runs keeps retryPendingUtterances from picking the
            // same bubble again.
            _displayMessages.value = _displayMessages.value.map {
                if (it.id == id) it.copy(failed = false) else it
            }
            // isTranscribing is set before the launch so a second retry() call returns at the
            // guard above.
            _uiState.value = _uiState.value.copy(isTranscribing = true, errorMessage = null)
            viewModelScope.launch { transcribeAndSend(audioFile, existingId = id) }
            return
        }

        // No audio to retry — a text message that failed the chat call.
        // sendMessage() creates a brand-new bubble, so remove the old one
        // first instead of leaving both on screen.
        _displayMessages.value = _displayMessages.value.filter { it.id != id }
        sendMessage(msg.content)
    }

    /**
     * Sends a patient message to the interviewer.
     *
     * The bubble is shown immediately with the original text; when the
     * patient's and the doctor's languages differ, a translation into the
     * doctor's language is filled in once it resolves. The interviewer
     * receives the original text.
     */
    fun sendMessage(text: String) {
        if (text.isBlank() || !interviewStarted) return
        val patient = _uiState.value.patientLanguage
        val officer = _uiState.value.officerLanguage
        // The languages are fixed at send time. The translation and the chat call both use these
        // codes even if the user changes a language meanwhile.
        val needsTranslation = patient.code != officer.code

        val msgId = nextId()
        val sent = ChatMessage(role = "user", content = text)
        _messages.value = _messages.value + sent
        // The bubble appears at once; the translation and the reply arrive in the coroutine below.
        _displayMessages.value = _displayMessages.value + DisplayMessage(
            id = msgId,
            role = "user",
            content = text
        )

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, isTranscribing = false, errorMessage = null)
            // Fill the bubble with its display translation (doctor's
            // language) once available.
            val translation = if (needsTranslation) {
                // The patient text is translated into the doctor's language. The chat call waits
                // for this to finish, and a failed translation leaves the translation null.
                translateSilently(text, patient.code, officer.code)
            } else null
            _displayMessages.value = _displayMessages.value.map {
                if (it.id == msgId) it.copy(translation = translation) else it
            }
            // Relies on interviewState being set whenever interviewStarted is true, which
            // startInterview does on success.
            when (val result = aiRepository.interviewChat(
                patientMessage = text,
                state = interviewState!!,
                patientLanguage = patient.code,
                officerLanguage = officer.code
            )) {
                is Result.Success -> applyAssistantResponse(result.data)
                Result.Loading -> Unit
                is Result.Error -> {
                    // The AI never received this message → drop it from
                    // the AI conversation record and mark ITS bubble failed
                    // (tap to retry — see retry()).
                    _messages.value = _messages.value.filterNot { it === sent }
                    _displayMessages.value = _displayMessages.value.map {
                        if (it.id == msgId) it.copy(failed = true) else it
                    }
                    _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = result.message)
                }
            }
        }
    }

    /**
     * Skips the rest of the current stage and advances to the next one
     * without a patient answer.
     *
     * Calls the interview with `skipStage = true`; [applyAssistantResponse]
     * then reads the new stage and asks the next question just as for a
     * normal turn. Does nothing before the interview has started.
     */
    fun skipStage() {
        // Not allowed while recording, so a skip cannot overlap a pending answer.
        if (!interviewStarted || _uiState.value.isLoading || _uiState.value.isRecording) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            when (val result = aiRepository.interviewChat(
                patientMessage = null,
                state = interviewState!!,
                patientLanguage = _uiState.value.patientLanguage.code,
                officerLanguage = _uiState.value.officerLanguage.code,
                skipStage = true
            )) {
                is Result.Success -> applyAssistantResponse(result.data)
                Result.Loading -> Unit
                is Result.Error -> {
                    _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = result.message)
                }
            }
        }
    }

    /** Shared tail for sendMessage/skipStage: render the assistant turn. */
    private suspend fun applyAssistantResponse(resp: InterviewResponse) {
        // The new state is kept before the translation suspends, so the next turn uses it.
        interviewState = resp.state
        _messages.value = _messages.value + ChatMessage(role = "assistant", content = resp.reply)

        val patient = _uiState.value.patientLanguage
        val officer = _uiState.value.officerLanguage
        val translation = if (patient.code != officer.code) {
            translateSilently(
                text = resp.reply,
                sourceLanguage = officer.code,
                targetLanguage = patient.code
            )
        } else null

        val bubble = DisplayMessage(
            id = nextId(),
            role = "assistant",
            content = resp.reply,
            translation = translation
        )
        _displayMessages.value = _displayMessages.value + bubble

        _uiState.value = _uiState.value.copy(
            isLoading = false,
            currentStage = extractStage(resp.state),
            isDone = resp.done
        )

        // The final reply is not read aloud; the report opens instead.
        if (!resp.done) {
            speakMessage(bubble.id, resp.reply, officer.code)
        }

        if (resp.done) {
            // The stored snapshot already includes the final assistant reply appended above.
            ConversationStore.set(
                messages = _messages.value,
                patientLanguage = _uiState.value.patientLanguage.code,
                medicalOfficerLanguage = _uiState.value.officerLanguage.code
            )
            // On a BUFFERED channel trySend does not suspend, and the event waits until the screen
            // collects it.
            _navigateToReport.trySend(Unit)
        }
    }

    /** Hands the conversation to the report without waiting for the interview to finish. */
    fun prepareReport() {
        // Can run at any point, even with no messages yet.
        ConversationStore.set(
            messages = _messages.value,
            patientLanguage = _uiState.value.patientLanguage.code,
            medicalOfficerLanguage = _uiState.value.officerLanguage.code
        )
        viewModelScope.launch {
            _navigateToReport.trySend(Unit)
        }
    }

    fun clearError() { _uiState.value = _uiState.value.copy(errorMessage = null) }

    private suspend fun translateSilently(text: String, sourceLanguage: String, targetLanguage: String): String? {
        val result = aiRepository.translate(text, sourceLanguage, targetLanguage)
        // Any translation error yields null and is never shown to the user.
        return if (result is Result.Success) result.data else null
    }

    /** The text read aloud for a bubble: an assistant message's non-blank content, otherwise null. */
    private fun assistantSpeech(message: DisplayMessage): String? {
        if (message.role == "assistant" && message.content.isNotBlank()) return message.content
        return null
    }

    /** Toggle speaker playback for an assistant message (id == message id). */
    fun toggleSpeak(message: DisplayMessage) {
        // A non-assistant or blank message returns without any change.
        if (_uiState.value.speakingMessageId == message.id) stopSpeaking()
        else speakMessage(message.id, assistantSpeech(message) ?: return, _uiState.value.officerLanguage.code)
    }

    private fun speakMessage(messageId: Long, text: String, lang: String) {
        if (text.isBlank()) return
        audioPlayer.stop()
        // The toggle is set before the fetch so the bubble shows stop while speech loads.
        _uiState.value = _uiState.value.copy(speakingMessageId = messageId, ttsLoading = true)
        viewModelScope.launch {
            when (val result = aiRepository.synthesizeSpeech(text, lang)) {
                is Result.Success -> {
                    // Re-check the toggle: a stop tapped during the fetch
                    // must not still start playback.
                    if (_uiState.value.speakingMessageId != messageId) return@launch
                    // From here on ttsLoading is false but speakingMessageId stays set until
                    // playback ends. ttsLoading is true only while the audio is being fetched.
                    _uiState.value = _uiState.value.copy(ttsLoading = false)
                    audioPlayer.play(result.data, onComplete = {
                        if (_uiState.value.speakingMessageId == messageId) {
                            _uiState.value = _uiState.value.copy(
                                speakingMessageId = null,
                                ttsLoading = false
                            )
                        }
                    })
                }
                Result.Loading -> Unit
                is Result.Error -> {
                    if (_uiState.value.speakingMessageId == messageId) {
                        _uiState.value = _uiState.value.copy(
                            speakingMessageId = null,
                            ttsLoading = false
                        )
                    }
                }
            }
        }
    }

    fun stopSpeaking() {
        // Clearing speakingMessageId also makes any synthesis still in flight drop its audio when
        // it returns.
        audioPlayer.stop()
        _uiState.value = _uiState.value.copy(speakingMessageId = null, ttsLoading = false)
    }

    override fun onCleared() {
        // viewModelScope is cancelled when the ViewModel is cleared; the player must be stopped
        // here separately.
        audioPlayer.stop()
        super.onCleared()
    }

    fun resetToSetup() {
        // The chosen languages are kept for the next interview.
        stopSpeaking()
        // A recording still running is stopped and its audio dropped.
        if (_uiState.value.isRecording) audioRecorder.cancel()
        session.abandon()
        _messages.value = emptyList()
        _displayMessages.value = emptyList()
        interviewState = null
        interviewStarted = false
        _uiState.value = _uiState.value.copy(
            phase = MarinaPhase.SETUP,
            isLoading = false,
            isRecording = false,
            isTranscribing = false,
            errorMessage = null,
            currentStage = 1,
            isDone = false
        )
    }

    private fun extractStage(state: JsonObject): Int {
        return try {
            // toString() on a JSON string keeps its quotes, so they are trimmed. {"stage":"3"}
            // gives "\"3\"" and then 3, and {"stage":3} gives "3" and then 3. A missing key, null
            // or 2.5 falls back to 1.
            state["stage"]?.toString()?.trim('"')?.toIntOrNull() ?: 1
        } catch (_: Exception) { 1 }
    }

    /** Factory that builds the ViewModel from its dependencies. */
    companion object {
        fun factory(
            aiRepository: AiRepository,
            audioRecorder: AudioRecorder,
            audioPlayer: AudioPlayer,
            isOnline: StateFlow<Boolean>,
            officerLanguageCode: String = "en"
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // modelClass is ignored and a MarinaModeViewModel is always returned.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                MarinaModeViewModel(
                    aiRepository, audioRecorder, audioPlayer, isOnline, officerLanguageCode
                ) as T
        }
    }
}
