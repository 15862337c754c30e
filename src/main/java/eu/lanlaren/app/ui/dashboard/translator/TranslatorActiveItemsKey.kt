package eu.lanlaren.app.ui.dashboard.translator

/** Maps an item index to the key of the item at that index. */
internal class TranslatorActiveItemsKey(
  private val key: (TranslatorMessage) -> Any,
  private val items: List<TranslatorMessage>,
) : (Int) -> Any {
  /**
   * The index must lie within items, and the keys must be unique across the list.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
