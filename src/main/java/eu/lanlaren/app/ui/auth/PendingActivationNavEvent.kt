package eu.lanlaren.app.ui.auth

/** Where the waiting room sends the user next. */
sealed class PendingActivationNavEvent {
    object GoToDashboard : PendingActivationNavEvent()
    data class GoToEmailVerification(val email: String) : PendingActivationNavEvent()
    object GoToLogin : PendingActivationNavEvent()
}
