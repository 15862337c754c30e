/*
 * Calls RegisterViewModel.register directly against TestBackend's repository, without any UI. One
 * test reads the validation message from `uiState` right after the call and checks that no request
 * was made. The other installs success routes and collects `navEvent` on an unconfined scope. It
 * pumps the main looper until an e-mail is emitted, then checks which login and profile requests
 * the vessel arguments produced.
 */
package eu.lanlaren.app.auth

import android.os.Looper
import eu.lanlaren.app.TestBackend
import eu.lanlaren.app.TestBackend.Companion.json
import eu.lanlaren.app.ui.auth.RegisterViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** RegisterViewModel's input checks and the rules for the optional vessel fields. */
@RunWith(RobolectricTestRunner::class)
class RegisterViewModelTest {
    @get:Rule val backend = TestBackend()

    /**
     * Each call builds a fresh view model, so every validation case starts from empty state.
     */
    private fun vm() = RegisterViewModel(backend.app.authRepository)

    /** Registers with good account fields and the given vessel fields; returns the e-mails navEvent sent. */
    private fun registerWithVessel(vararg vessel: String): List<String> {
        backend.routes["/auth/register"] = { json("""{"message":"Registration successful"}""") }
        backend.routes["/auth/login"] = { json("""{"access_token":"t1","token_type":"bearer"}""") }
        // The /auth/me reply carries only name and e-mail; the PATCH sent later is checked from
        // its recorded request, not from this reply.
        backend.routes["/auth/me"] = { json("""{"first_name":"Ana","last_name":"Silva","email":"ana@ship.test"}""") }
        val vm = vm()
        val sent = mutableListOf<String>()
        // With Dispatchers.Unconfined, the collection starts at once in the current thread, so it
        // is subscribed before `register` can emit; toList never completes on its own.
        CoroutineScope(Dispatchers.Unconfined).launch { vm.navEvent.toList(sent) }
        // The e-mail is padded with spaces; the login body checked later must carry it trimmed.
        vm.register("Ana", "Silva", " ana@ship.test ", "secret123", "secret123",
            vessel[0], vessel[1], vessel[2], vessel[3], vessel[4], vessel[5])
        val end = System.currentTimeMillis() + 10_000
        // The loop idles the main looper every 20 ms for up to 10 s; on timeout it returns an
        // empty list, which the caller's assertEquals then rejects.
        while (sent.isEmpty() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        return sent
    }

    @Test fun checksRejectBadInputInOrderWithoutCallingServer() {
        // `register` is not given any vessel arguments here, and `uiState` is read right after the
        // call, so these checks must settle synchronously.
        fun error(first: String, email: String, pw: String, confirm: String) =
            vm().apply { register(first, "Silva", email, pw, confirm) }.uiState.value.errorMessage
        assertEquals("All fields are required", error("Ana", "", "secret123", "secret123"))
        assertEquals("All fields are required", error("  ", "ana@ship.test", "secret123", "secret123"))
        // The mismatch is reported although both passwords are also too short, so the match check
        // comes before the length check.
        assertEquals("Passwords do not match", error("Ana", "ana@ship.test", "short", "shorter"))
        assertEquals("Password must be at least 8 characters", error("Ana", "ana@ship.test", "short", "short"))
        // No request was recorded, so all four rejections happened before any call to the backend.
        assertTrue(backend.requests.isEmpty())
    }

    @Test fun vesselFieldsAreTrimmedAndBlankOrNonNumericOnesLeftOut() {
        // " MV Aurora " and " ACME " must arrive trimmed; the blank arguments and "12.5" in its
        // slot must add nothing to the PATCH.
        assertEquals(listOf("ana@ship.test"), registerWithVessel(" MV Aurora ", "  ", "", "", "12.5", " ACME "))
        assertTrue(backend.requestsTo("/auth/login").single().body.clone().readUtf8().contains("\"email\":\"ana@ship.test\""))
        val patch = backend.requestsTo("/auth/me").single { it.method == "PATCH" }
        assertEquals("""{"ship_name":"MV Aurora","company":"ACME"}""", patch.body.readUtf8())

        // No usable vessel field: no sign-in and no profile update, but verification still opens.
        backend.requests.clear()
        // When no vessel argument yields a value, only /auth/register is called, with no login and
        // no PATCH, yet the e-mail is still emitted.
        assertEquals(listOf("ana@ship.test"), registerWithVessel(" ", "", "", "", "fast", ""))
        assertEquals(listOf("/auth/register"), backend.requests.map { it.path })
    }
}
