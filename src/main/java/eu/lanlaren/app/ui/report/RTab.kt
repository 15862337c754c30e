/*
 * Groups titled report sections into one tab, one level above RSection.
 */
package eu.lanlaren.app.ui.report

data class RTab(val title: String, val sections: List<RSection>)
