/*
 * Copies each connectivity value into uiState.isOnline and, after each true value is stored, calls
 * onLinkReturned.
 */
package eu.lanlaren.app.ui.dashboard.notetaker

import kotlinx.coroutines.flow.FlowCollector

internal class OnlineCollector(private val viewModel: NoteTakerViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._uiState.value = viewModel._uiState.value.copy(isOnline = value)
        if (value) viewModel.onLinkReturned()
    }
}
