package eu.lanlaren.app.ui.dashboard.translator

/** Default content type: every item has the null content type. */
internal object TranslatorActiveItemsDefaultContentType : (Any?) -> Any? {
  /**
   * Every item gets the same null type, so any row can reuse another's composition.
   */
  override fun invoke(item: Any?): Any? = null
}
