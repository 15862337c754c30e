/*
 * Handles a logout signal from a Unit flow by closing the delete dialog, then calling onLogout.
 */
package eu.lanlaren.app.ui.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileLogoutCollector(
    private val onLogout: () -> Unit,
    private val showDeleteDialog: MutableState<Boolean>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        showDeleteDialog.value = false
        onLogout()
    }
}
