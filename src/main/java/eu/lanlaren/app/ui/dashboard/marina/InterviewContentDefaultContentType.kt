/*
 * Content-type function that gives every item the same null type.
 */
package eu.lanlaren.app.ui.dashboard.marina

internal object InterviewContentDefaultContentType : (Any?) -> Any? {

    override fun invoke(it: Any?): Any? = null
}
