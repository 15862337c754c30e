/*
 * Sign-in form: the model signs in and emits the profile, and the screen picks one of three routes
 * from it. Unverified accounts go to verification with their e-mail, verified but inactive ones to
 * the waiting room, and the rest to onLoginSuccess.
 */
package eu.lanlaren.app.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import eu.lanlaren.app.R

/** Sign-in form. A signed-in account is routed by its e-mail and activation state. */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onLoginSuccess: () -> Unit,
    onNeedsVerification: (String) -> Unit,
    onInactiveAccount: () -> Unit,
    onNavigateToRegister: () -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Both fields are saveable, so typed input survives rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    // Verification is checked before activation, as in NavGraph's start check, so an unverified
    // inactive account is sent to verify rather than to the waiting room.
    LaunchedEffect(Unit) {
        // signedIn has no replay, so a profile emitted while this effect is not running is not
        // delivered.
        viewModel.signedIn.collect { profile ->
            when {
                // Example: a profile with emailVerified false and isActive false takes this branch
                // and passes its own e-mail, not the typed one.
                !profile.emailVerified -> onNeedsVerification(profile.email)
                !profile.isActive -> onInactiveAccount()
                else -> onLoginSuccess()
            }
        }
    }

    AuthColumn {
        Image(painterResource(R.drawable.ic_marina_logo), contentDescription = "Marina", Modifier.size(72.dp))
        AuthTitle("Sign in to your account")
        AuthField(email, { email = it }, "Email", keyboardType = KeyboardType.Email)
        AuthField(password, { password = it }, "Password", password = true)
        state.errorMessage?.let { Text(it, color = DangerRed) }
        // Values go to the model as typed; the model trims the e-mail itself. Disabled while a
        // request runs.
        AuthButton("Sign in", { viewModel.login(email, password) }, enabled = !state.isLoading)
        TextButton(onClick = onNavigateToRegister) {
            Text("Don't have an account? Register", color = BrandBlue)
        }
    }
}
