package eu.lanlaren.app.ui.dashboard.translator

/** Maps an item index to the content type of the item at that index. */
internal class TranslatorActiveItemsContentType(
  private val contentType: (TranslatorMessage) -> Any?,
  private val items: List<TranslatorMessage>,
) : (Int) -> Any? {
  /**
   * The index must lie within items, or the list lookup throws.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
