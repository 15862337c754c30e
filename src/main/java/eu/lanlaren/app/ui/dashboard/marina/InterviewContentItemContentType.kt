/*
 * Adapts a per-message content-type function to the index-based form a lazy list calls.
 */
package eu.lanlaren.app.ui.dashboard.marina

internal class InterviewContentItemContentType(
    private val contentType: (DisplayMessage) -> Any?,
    private val items: List<DisplayMessage>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
