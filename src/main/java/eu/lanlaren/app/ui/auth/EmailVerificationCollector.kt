/*
 * Adapts a String callback into a FlowCollector, so a flow can be collected straight into
 * navigation code.
 */
package eu.lanlaren.app.ui.auth

import kotlinx.coroutines.flow.FlowCollector

/** Passes each collected value to [onNavigateToEmailVerification]. */
internal class EmailVerificationCollector(
    private val onNavigateToEmailVerification: (String) -> Unit,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        onNavigateToEmailVerification(value)
    }
}
