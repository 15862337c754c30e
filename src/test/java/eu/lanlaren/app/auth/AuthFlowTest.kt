/*
 * Drives the sign-in, registration, e-mail verification, activation, AI disclosure and profile
 * screens through MainActivity under Robolectric, against TestBackend, which answers each request
 * path through a replaceable lambda and records every request. Each test seeds a stored session or
 * installs route lambdas, launches the activity, steers the Compose UI by visible labels, waits
 * for text to appear, and then checks recorded request bodies or stored state. Several route
 * lambdas read a local `var` (`taken`, `profile`, `patch`) that the test changes partway through.
 * That lets one path answer with an error first and with success later, without reinstalling the
 * route.
 */
package eu.lanlaren.app.auth

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import eu.lanlaren.app.TestBackend
import eu.lanlaren.app.TestBackend.Companion.json
import eu.lanlaren.app.TestBackend.Companion.user
import eu.lanlaren.app.data.local.DisclosureStore
import eu.lanlaren.app.data.model.auth.UserProfile
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Issue 4: the sign-in flow and the profile tab, driven from MainActivity against TestBackend. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    private val backend = TestBackend()
    private val compose = createEmptyComposeRule()
    /**
     * The backend is the outer rule, so its setup runs before the Compose rule's and its teardown
     * after, and the backend exists for the whole life of the UI rule.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * The match is a substring match, so a label that sits inside longer text counts; if nothing
     * matches within 10 s, waitUntil throws and the test fails.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * The field is found by its label text and must accept text input, and onNode fails if two
     * fields match. A failed scroll (for example, when the node is not in a scrollable container)
     * is swallowed. performTextReplacement overwrites the whole content, so a later call replaces
     * an earlier value, as with "000000" followed by "123456".
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).apply { runCatching { performScrollTo() } }.performTextReplacement(value)
    /**
     * Requiring a click action keeps a plain text label with the same words from matching instead
     * of the button.
     */
    private fun click(text: String) =
        compose.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
    private fun signInWith(password: String) { type("Email", "ana@ship.test"); type("Password", password); click("Sign in") }
    /**
     * The body is read from a clone, so the same recorded request can be read again, first by a
     * route lambda and later by an assertion.
     */
    private fun body(r: RecordedRequest) = r.body.clone().readUtf8()
    private fun profileJson(p: UserProfile) = json(Json.encodeToString(p))
    private fun token() = json("""{"access_token":"t1","token_type":"bearer"}""")

    /** Job 1 (StartTest/SessionTest cover logged out, signed in, expiry): the stored session picks the first screen. */
    @Test fun startDestinationFollowsStoredSession() {
        // Each stored session selects a different first screen: an unverified account shows
        // sign-in, an inactive one shows the waiting room, and an active, verified one without the
        // disclosure shows "Use of AI".
        backend.signIn(user(verified = false), disclosureAccepted = false)
        // `use` closes the scenario, so the next launch starts a fresh activity over the newly
        // stored session.
        backend.launch().use { waitForText("Sign in to your account") }
        backend.signIn(user(active = false), disclosureAccepted = false)
        backend.launch().use { waitForText("Waiting for activation") }
        backend.signIn(user(), disclosureAccepted = false)
        backend.launch().use { waitForText("Use of AI") }
    }

    /** Job 2: Login's link opens Register; a server error shows; success opens verification and sends the vessel fields. */
    @Test fun registerShowsServerErrorThenOpensVerificationWithVesselFields() {
        // The first register call answers 400 with a `detail` and clears the flag; the second call
        // succeeds.
        var taken = true
        backend.routes["/auth/register"] = {
            if (taken) json("""{"detail":"An account with this email already exists"}""", 400).also { taken = false }
            else json("""{"message":"Registration successful"}""")
        }
        backend.routes["/auth/login"] = { token() }
        // After registering, the app signs in and reads the profile, which is unverified and
        // inactive, so verification is the next screen.
        backend.routes["/auth/me"] = { profileJson(user(active = false, verified = false)) }
        backend.launch()
        click("Don't have an account? Register")
        type("First name", "Ana"); type("Last name", "Silva"); type("Email", "ana@ship.test")
        type("Password", "secret123"); type("Confirm password", "secret123")
        type("Ship name", "MV Aurora"); type("Cruise speed (knots)", "12")
        click("Create account")
        waitForText("An account with this email already exists")
        click("Create account")
        waitForText("Verify your email"); waitForText("ana@ship.test")
        // `single` asserts that exactly one profile PATCH was sent.
        val patch = backend.requestsTo("/auth/me").single { it.method == "PATCH" }
        // This is an exact string match, so key order and any extra field would fail it; the typed
        // "12" is sent as the number 12.
        assertEquals("""{"ship_name":"MV Aurora","cruise_speed_knots":12}""", body(patch))
    }

    /** Jobs 3 and 4 (unverified): a wrong code shows the server's message; the right one signs in with the kept password. */
    @Test fun verificationTakesEmailedCodeAndSignsInWithKeptPassword() {
        var profile = user(verified = false)
        backend.routes["/auth/login"] = { token() }
        backend.routes["/auth/me"] = { profileJson(profile) }
        // A body containing "123456" verifies the account and switches `profile` to an active,
        // verified user, so the next /auth/me reads the new state.
        backend.routes["/auth/verify-email"] = {
            if (body(it).contains("123456")) json("""{"message":"Email verified"}""").also { profile = user() }
            else json("""{"detail":"Invalid or expired verification code"}""", 400)
        }
        backend.launch()
        signInWith("secret123")
        waitForText("Verify your email"); waitForText("ana@ship.test")
        type("Verification code", "000000"); click("Verify")
        waitForText("Invalid or expired verification code")
        type("Verification code", "123456"); click("Verify")
        waitForText("Use of AI")
        // Index 1 is the second login, made after verification; it must reuse the password typed
        // at the first sign-in, with nothing retyped.
        assertTrue(body(backend.requestsTo("/auth/login")[1]).contains("\"password\":\"secret123\""))
    }

    /** Jobs 4 and 5 (sign out): a wrong password shows the server's message; inactive waits; active goes on. */
    @Test fun loginShowsServerErrorAndRoutesByAccountState() {
        var profile = user(active = false)
        // Only a body containing the right password gets a token; anything else gets a 401 with
        // the message the UI must show.
        backend.routes["/auth/login"] = {
            if (body(it).contains("secret123")) token() else json("""{"detail":"Incorrect email or password"}""", 401)
        }
        backend.routes["/auth/me"] = { profileJson(profile) }
        backend.launch()
        signInWith("wrongpass")
        waitForText("Incorrect email or password")
        signInWith("secret123")
        waitForText("Waiting for activation")
        click("Sign out")
        waitForText("Sign in to your account")
        // Signing out from the waiting room must clear the stored session as well as change the
        // screen.
        assertFalse(backend.app.authRepository.isLoggedIn())
        // The next sign-in reads an active account and so passes the waiting room.
        profile = user()
        signInWith("secret123")
        waitForText("Use of AI")
    }

    /** Job 5: the waiting room shows who waits; "Check again" tells it is not active yet, then moves on once it is. */
    @Test fun waitingRoomChecksAgainUntilActivated() {
        backend.signIn(user(active = false))
        backend.launch()
        waitForText("Ana"); waitForText("ana@ship.test")
        click("Check again")
        // The /auth/me route is only replaced after this check, so the first "Check again" still
        // sees the inactive account.
        waitForText("isn't activated yet")
        backend.routes["/auth/me"] = { profileJson(user()) }
        click("Check again")
        waitForText("Note Taker")
    }

    /** Job 6: accepting the AI disclosure is stored, so later starts skip it. */
    @Test fun acceptedDisclosureIsStored() {
        backend.signIn(disclosureAccepted = false)
        backend.launch()
        waitForText("Use of AI")
        click("Accept")
        waitForText("Note Taker")
        // A fresh DisclosureStore over the same app reads the persisted flag and not state held in
        // memory.
        assertTrue(DisclosureStore(backend.app).isAiDisclosureAccepted())
    }

    /**
     * Waiting for "Note Taker" ensures the dashboard is up before the Profile tab is tapped; the
     * e-mail appearing shows the profile has loaded.
     */
    private fun openProfile() { waitForText("Note Taker"); click("Profile"); waitForText("ana@ship.test") }

    /** Job 7: the profile loads; a save error shows; a good save sends the edits and language and says "Profile saved"; log out. */
    @Test fun profileTabSavesEditsAndLanguageThenLogsOut() {
        backend.signIn()
        // The first PATCH answers 422; the test replaces `patch` with a success body before saving
        // again, while GET keeps returning the default user.
        var patch = json("""{"detail":"Ship name is too long"}""", 422)
        backend.routes["/auth/me"] = { if (it.method == "PATCH") patch else profileJson(user()) }
        backend.launch()
        openProfile()
        waitForText("MV Aurora")
        type("Ship name", "MV Borealis")
        // The language is changed by opening the drop-down that shows English and tapping Spanish.
        click("🇬🇧 English"); click("🇪🇸 Spanish")
        click("Save")
        waitForText("Ship name is too long")
        patch = profileJson(user(language = "es").copy(shipName = "MV Borealis"))
        click("Save")
        // The toast is posted to the main looper, so each poll idles the looper before asking
        // ShadowToast whether "Profile saved" was shown.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.showedToast("Profile saved") }
        // Both saves send a PATCH; `last` selects the second, successful one.
        val sent = body(backend.requestsTo("/auth/me").last { it.method == "PATCH" })
        assertTrue(sent, sent.contains("\"ship_name\":\"MV Borealis\"") && sent.contains("\"language\":\"es\""))
        // The cached profile must hold the language from the successful PATCH response.
        assertEquals("es", backend.app.authRepository.cachedProfile()?.language)
        click("Log out")
        waitForText("Sign in to your account")
        assertFalse(backend.app.authRepository.isLoggedIn())
    }

    /** Job 7: deleting asks for the password; a wrong one shows the server's message, the right one logs out. */
    @Test fun deleteAccountAsksForPassword() {
        backend.signIn()
        // The route answers by whether the body holds the right password, with a 403 and a
        // `detail` otherwise.
        backend.routes["/auth/delete-account"] = {
            if (body(it).contains("secret123")) json("""{"message":"Account deleted"}""")
            else json("""{"detail":"Incorrect password"}""", 403)
        }
        backend.launch()
        openProfile()
        click("Delete account")
        // The delete dialog's field is labelled "Password", the same label the sign-in form uses.
        type("Password", "wrongpass"); click("Delete")
        waitForText("Incorrect password")
        type("Password", "secret123"); click("Delete")
        waitForText("Sign in to your account")
        assertFalse(backend.app.authRepository.isLoggedIn())
    }
}
