/*
 * Renders each indexed chat message of a lazy list as a ChatBubble, with speaking and loading
 * flags taken from the shared UI state.
 */
package eu.lanlaren.app.ui.dashboard.marina

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class InterviewContentItemContent(
    private val items: List<DisplayMessage>,
    private val uiState: MarinaModeUiState,
    private val onToggleSpeak: (DisplayMessage) -> Unit,
    private val onRetry: (DisplayMessage) -> Unit,
) {

    /**
     * Speaking needs a non-null speakingMessageId equal to msg.id; loading also needs ttsLoading,
     * so id 7 with ttsLoading true flags only message 7.
     */
    val content: @Composable LazyItemScope.(index: Int) -> Unit = { index ->
        val msg = items[index]
        val isSpeakingThis = uiState.speakingMessageId != null &&
            uiState.speakingMessageId == msg.id
        val isLoadingThis = uiState.speakingMessageId != null &&
            uiState.speakingMessageId == msg.id &&
            uiState.ttsLoading
        ChatBubble(
            message = msg,
            isSpeaking = isSpeakingThis,
            ttsLoading = isLoadingThis,
            onToggleSpeak = { onToggleSpeak(msg) },
            onRetry = { onRetry(msg) },
        )
    }
}
