/*
 * Names each navigation destination by its route string; only email verification takes an
 * argument.
 */
package eu.lanlaren.app.navigation

/** The routes of [NavGraph]. */
sealed class Screen(val route: String) {
    object Login : Screen("login")
    object Register : Screen("register")
    object EmailVerification : Screen("email_verification/{email}") {
        /**
         * Fills the {email} placeholder with the address exactly as given.
         */
        fun createRoute(email: String) = "email_verification/$email"
    }
    object PendingActivation : Screen("pending_activation")
    object AiDisclosure : Screen("ai_disclosure")
    object Dashboard : Screen("dashboard")
    object Report : Screen("report")
}
