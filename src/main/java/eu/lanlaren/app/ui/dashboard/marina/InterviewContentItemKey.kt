/*
 * Maps a lazy list index to the caller-supplied key for that message.
 */
package eu.lanlaren.app.ui.dashboard.marina

internal class InterviewContentItemKey(
    private val key: (DisplayMessage) -> Any,
    private val items: List<DisplayMessage>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
