/*
 * Shows a short "Profile saved" toast in the given context each time its Unit flow emits.
 */
package eu.lanlaren.app.ui.auth

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileSavedCollector(private val context: Context) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        Toast.makeText(context, "Profile saved", Toast.LENGTH_SHORT).show()
    }
}
