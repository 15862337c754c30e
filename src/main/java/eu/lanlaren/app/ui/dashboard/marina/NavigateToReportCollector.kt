/*
 * Flow collector that calls onNavigateToReport once for every Unit emitted, ignoring the value.
 */
package eu.lanlaren.app.ui.dashboard.marina

import kotlinx.coroutines.flow.FlowCollector

internal class NavigateToReportCollector(private val onNavigateToReport: () -> Unit) :
    FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        onNavigateToReport()
    }
}
