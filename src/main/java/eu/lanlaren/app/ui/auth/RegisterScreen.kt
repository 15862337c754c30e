/*
 * Sign-up form holding the account fields and the optional vessel fields in saveable state. On
 * Create account every value goes to the model as typed, including the confirmation and the speed
 * as text, and the screen checks nothing itself. When the model signals success through navEvent,
 * a collector wrapping onRegisterSuccess takes the user on to verification.
 */
package eu.lanlaren.app.ui.auth

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import eu.lanlaren.app.ui.common.ErrorBanner

/** Sign-up form with the optional vessel fields; success opens verification for the e-mail. */
@Composable
fun RegisterScreen(
    viewModel: RegisterViewModel,
    onRegisterSuccess: (String) -> Unit,
    onNavigateBack: () -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // rememberSaveable keeps each field across rotation and process recreation, so a long form is
    // not lost.
    var firstName by rememberSaveable { mutableStateOf("") }
    var lastName by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    var shipName by rememberSaveable { mutableStateOf("") }
    var callSign by rememberSaveable { mutableStateOf("") }
    var satellitePhone by rememberSaveable { mutableStateOf("") }
    var medicineChest by rememberSaveable { mutableStateOf("") }
    var cruiseSpeed by rememberSaveable { mutableStateOf("") }
    var company by rememberSaveable { mutableStateOf("") }

    // Started once for the screen; navEvent is collected for as long as the form is shown.
    LaunchedEffect(Unit) {
        viewModel.navEvent.collect(EmailVerificationCollector(onRegisterSuccess))
    }

    AuthColumn {
        AuthTitle("Create your account")
        AuthField(firstName, { firstName = it }, "First name")
        AuthField(lastName, { lastName = it }, "Last name")
        AuthField(email, { email = it }, "Email", keyboardType = KeyboardType.Email)
        AuthField(password, { password = it }, "Password", password = true)
        AuthField(confirmPassword, { confirmPassword = it }, "Confirm password", password = true)
        // Heading only; the screen itself requires none of the fields below it.
        Text("Vessel (optional)", color = BrandBlue, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        AuthField(shipName, { shipName = it }, "Ship name")
        AuthField(callSign, { callSign = it }, "Call sign")
        AuthField(satellitePhone, { satellitePhone = it }, "Satellite phone", keyboardType = KeyboardType.Phone)
        AuthField(medicineChest, { medicineChest = it }, "Medicine chest")
        // Kept as text; the model receives the raw string, so any parsing happens there.
        AuthField(cruiseSpeed, { cruiseSpeed = it }, "Cruise speed (knots)", keyboardType = KeyboardType.Number)
        AuthField(company, { company = it }, "Company")
        // The banner sits just above the button, where the result of a tap is seen; closing it
        // calls clearError.
        state.errorMessage?.let { ErrorBanner(message = it, onDismiss = viewModel::clearError) }
        AuthButton(
            "Create account",
            {
                // The call is positional, so swapping two of these String arguments would still
                // compile and mix the fields up.
                viewModel.register(
                    firstName, lastName, email, password, confirmPassword,
                    shipName, callSign, satellitePhone, medicineChest, cruiseSpeed, company,
                )
            },
            enabled = !state.isLoading,
        )
        TextButton(onClick = onNavigateBack) {
            Text("Already have an account? Sign in", color = BrandBlue)
        }
    }
}
