package eu.lanlaren.app.ui.auth

/**
 * Process-wide holder for a password that is still pending verification.
 */
object PendingVerificationCredentials {
    /**
     * Null means nothing is pending; any screen in the process can read or clear it.
     */
    var password: String? = null
}
