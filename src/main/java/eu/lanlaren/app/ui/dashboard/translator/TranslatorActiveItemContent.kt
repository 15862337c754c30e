/*
 * Draws one row of the active translator list. It looks up the message by index and takes its
 * read-aloud state from the shared UI state. The speak and retry callbacks call into the view
 * model.
 */
package eu.lanlaren.app.ui.dashboard.translator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class TranslatorActiveItemContent(
  private val items: List<TranslatorMessage>,
  private val uiState: TranslatorUiState,
  private val viewModel: TranslatorViewModel,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    with(scope) {
      // The index must lie within items, or this lookup throws.
      val message = items[index]

      // Loading needs both conditions: with speakingMessageId 7 and ttsLoading true, only message
      // 7 shows loading.
      TranslatorBubble(
        message = message,
        isReadAloudPlaying = uiState.speakingMessageId == message.id,
        isReadAloudLoading = uiState.speakingMessageId == message.id && uiState.ttsLoading,
        onReadAloud =
          remember(viewModel, message) {
            {
              viewModel.toggleSpeak(message)
            }
          },
        onRetryTranslation =
          remember(viewModel, message) {
            {
              viewModel.retryTranslation(message.id)
            }
          },
        onRetryTranscription =
          remember(viewModel, message) {
            {
              viewModel.retryTranscription(message.id)
            }
          },
      )
    }
  }
}
