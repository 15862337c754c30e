/*
 * Supplies the ViewModel provider with a NoteTakerViewModel built from the injected repositories,
 * recorder, context and online flow.
 */
package eu.lanlaren.app.ui.dashboard.notetaker

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import eu.lanlaren.app.data.repository.AiRepository
import eu.lanlaren.app.data.repository.AuthRepository
import eu.lanlaren.app.util.SegmentedAudioRecorder
import kotlinx.coroutines.flow.StateFlow

class NoteTakerViewModelFactory(
    private val aiRepository: AiRepository,
    private val authRepository: AuthRepository,
    private val recorder: SegmentedAudioRecorder,
    private val context: Context,
    private val isOnline: StateFlow<Boolean>
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked because create ignores modelClass and always returns a
     * NoteTakerViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        NoteTakerViewModel(aiRepository, authRepository, recorder, context, isOnline) as T
}
