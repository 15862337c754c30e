/*
 * Verification form: the user types the e-mailed code, the model checks it and signs in, and the
 * screen routes on the account's active flag.
 */
package eu.lanlaren.app.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Takes the code e-mailed to [email]; an active account goes on, an inactive one waits. */
@Composable
fun EmailVerificationScreen(
    email: String,
    viewModel: EmailVerificationViewModel,
    onVerifySuccess: () -> Unit,
    onNeedsActivation: () -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Saveable, so the typed code survives rotation.
    var code by rememberSaveable { mutableStateOf("") }

    // Collects for as long as the screen is shown; verified has no replay, so the route is taken
    // only while this effect runs.
    LaunchedEffect(Unit) {
        viewModel.verified.collect { active -> if (active) onVerifySuccess() else onNeedsActivation() }
    }

    AuthColumn {
        AuthTitle("Verify your email")
        Text("We sent a verification code to")
        Text(email, fontWeight = FontWeight.Bold)
        AuthField(code, { code = it }, "Verification code")
        state.errorMessage?.let { Text(it, color = DangerRed) }
        // Disabled while a check is running, so repeated taps do not start overlapping requests.
        AuthButton("Verify", { viewModel.verify(email, code) }, enabled = !state.isLoading)
    }
}
