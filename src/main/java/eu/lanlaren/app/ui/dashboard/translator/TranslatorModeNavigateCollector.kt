/*
 * Turns each Unit emitted by a flow into one call of the report-navigation callback.
 */
package eu.lanlaren.app.ui.dashboard.translator

import kotlinx.coroutines.flow.FlowCollector

internal class TranslatorModeNavigateCollector(
  private val onNavigateToReport: () -> Unit,
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    onNavigateToReport()
  }
}
