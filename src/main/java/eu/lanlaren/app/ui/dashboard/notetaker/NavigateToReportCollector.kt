/*
 * Adapts a callback into a Unit flow collector that calls it once for each emitted value.
 */
package eu.lanlaren.app.ui.dashboard.notetaker

import kotlinx.coroutines.flow.FlowCollector

internal class NavigateToReportCollector(private val onNavigateToReport: () -> Unit) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    onNavigateToReport()
  }
}
