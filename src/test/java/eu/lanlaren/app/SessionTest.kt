/*
 * Checks where a remembered session lands at launch: on the dashboard with a valid token, or back
 * on login when the server rejects it.
 */
package eu.lanlaren.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import eu.lanlaren.app.TestBackend.Companion.json
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val backend = TestBackend()
    private val compose = createEmptyComposeRule()
    /**
     * The backend's before runs first, so the server and base URL exist before compose starts.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun signedInUserStartsOnDashboard() {
        backend.signIn()
        backend.launch()
        waitForText("Note Taker")
    }

    @Test fun revokedTokenSendsUserBackToLogin() {
        backend.signIn()
        // Replaces the /auth/me route that signIn installed, so it must come after signIn.
        backend.routes["/auth/me"] = { json("""{"detail":"Token revoked"}""", 401) }
        backend.launch()
        waitForText("Sign in to your account")
        assert(backend.requestsTo("/auth/me").isNotEmpty())
    }
}
