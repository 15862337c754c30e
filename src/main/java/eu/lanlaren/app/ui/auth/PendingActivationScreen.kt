/*
 * Waiting room view: it shows the account name and e-mail once loaded and leaves only when the
 * model emits a navigation event. Its buttons call into the model and never navigate directly.
 */
package eu.lanlaren.app.ui.auth

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Waiting room for a verified account that is not active yet. */
@Composable
fun PendingActivationScreen(
    viewModel: PendingActivationViewModel,
    onActivated: () -> Unit,
    onEmailNotVerified: (String) -> Unit,
    onLogout: () -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    LaunchedEffect(Unit) {
        // Each event maps to one caller callback; GoToEmailVerification carries the e-mail the
        // verification route needs.
        viewModel.navEvent.collect { event ->
            when (event) {
                PendingActivationNavEvent.GoToDashboard -> onActivated()
                is PendingActivationNavEvent.GoToEmailVerification -> onEmailNotVerified(event.email)
                PendingActivationNavEvent.GoToLogin -> onLogout()
            }
        }
    }

    AuthColumn {
        AuthTitle("Waiting for activation")
        // The spinner replaces only the name and e-mail; the message and buttons stay visible
        // throughout loading.
        if (state.isLoading) {
            CircularProgressIndicator(color = BrandBlue)
        } else {
            Text(state.firstName, style = MaterialTheme.typography.titleMedium)
            Text(state.email)
        }
        Text(
            "Your account is waiting to be activated. You can use the app once it is active.",
            textAlign = TextAlign.Center,
        )
        state.errorMessage?.let { Text(it, color = DangerRed, textAlign = TextAlign.Center) }
        // Gated on isChecking, not isLoading, so the button is already enabled during the first
        // profile load.
        AuthButton("Check again", viewModel::recheck, enabled = !state.isChecking)
        TextButton(onClick = viewModel::signOut) {
            Text("Sign out", color = BrandBlue)
        }
    }
}
