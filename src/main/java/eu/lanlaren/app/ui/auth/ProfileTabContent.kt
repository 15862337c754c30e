/*
 * Profile tab of the dashboard: an editable form for the loaded profile, plus log-out and
 * delete-account actions. State comes from the model's uiState, while saves, log-outs and
 * deletions arrive as separate event flows collected in effects started once per composition.
 * Whether the delete dialog is open is local UI state here; its busy flag and error live in the
 * model.
 */
package eu.lanlaren.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import eu.lanlaren.app.data.model.auth.UpdateProfileRequest
import eu.lanlaren.app.data.model.auth.UserProfile
import eu.lanlaren.app.ui.common.ErrorBanner
import eu.lanlaren.app.ui.common.LanguageSelector
import eu.lanlaren.app.ui.common.SUPPORTED_LANGUAGES
import kotlinx.coroutines.flow.merge

/** Dashboard profile tab: edit and save the profile, log out, or delete the account. */
@Composable
fun ProfileTabContent(viewModel: ProfileViewModel, onLogout: () -> Unit) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Plain remember, so an open dialog is not restored after the activity is recreated.
    val showDeleteDialog = remember { mutableStateOf(false) }

    // Started once; each save event goes to a collector built with the current Android context.
    LaunchedEffect(Unit) { viewModel.savedEvent.collect(ProfileSavedCollector(context)) }
    // A logout and a deleted account both end the session the same way.
    LaunchedEffect(Unit) {
        // The collector is handed the dialog flag along with onLogout.
        merge(viewModel.logoutEvent, viewModel.deletedEvent)
            .collect(ProfileLogoutCollector(onLogout, showDeleteDialog))
    }

    if (showDeleteDialog.value) {
        // Dismissing also clears the model's delete error, so reopening the dialog does not show a
        // stale message.
        DeleteAccountDialog(
            isDeleting = state.isDeleting,
            error = state.deleteError,
            onDelete = viewModel::deleteAccount,
            onDismiss = {
                showDeleteDialog.value = false
                viewModel.clearDeleteError()
            },
        )
    }

    AuthColumn {
        // Shown above the form, with its close button wired to clearError.
        state.errorMessage?.let { ErrorBanner(message = it, onDismiss = viewModel::clearError) }
        val profile = state.profile
        // Once a profile exists the form stays even while loading; with no profile and no load
        // running, only the buttons remain.
        if (profile != null) {
            ProfileForm(profile, state.isSaving, viewModel::saveProfile)
        } else if (state.isLoading) {
            CircularProgressIndicator(color = BrandBlue)
        }
        OutlinedButton(onClick = viewModel::logout, modifier = Modifier.fillMaxWidth()) {
            Text("Log out", color = BrandBlue)
        }
        TextButton(onClick = { showDeleteDialog.value = true }) {
            Text("Delete account", color = DangerRed)
        }
    }
}

/**
 * Edit form for one profile; each field starts from the profile and all are sent back together as
 * one UpdateProfileRequest.
 */
@Composable
private fun ProfileForm(profile: UserProfile, isSaving: Boolean, onSave: (UpdateProfileRequest) -> Unit) {
    // Keyed on the profile, so the fields refill when a load or a save brings a new one.
    var firstName by remember(profile) { mutableStateOf(profile.firstName) }
    var lastName by remember(profile) { mutableStateOf(profile.lastName) }
    // Null optional values start as empty text and are sent back as empty strings after trimming,
    // not as null.
    var shipName by remember(profile) { mutableStateOf(profile.shipName ?: "") }
    var callSign by remember(profile) { mutableStateOf(profile.callSign ?: "") }
    var satellitePhone by remember(profile) { mutableStateOf(profile.satellitePhone ?: "") }
    var medicineChest by remember(profile) { mutableStateOf(profile.medicineChest ?: "") }
    // Example: 14 shows as "14"; null shows as an empty field.
    var cruiseSpeed by remember(profile) { mutableStateOf(profile.cruiseSpeedKnots?.toString() ?: "") }
    var company by remember(profile) { mutableStateOf(profile.company ?: "") }
    // A code not in SUPPORTED_LANGUAGES falls back to English, and a save then sends "en"; first
    // throws if the list has no "en" entry.
    var language by remember(profile) {
        mutableStateOf(SUPPORTED_LANGUAGES.find { it.code == profile.language } ?: SUPPORTED_LANGUAGES.first { it.code == "en" })
    }

    // The e-mail is shown but not editable, and UpdateProfileRequest carries no e-mail.
    Text(profile.email, fontWeight = FontWeight.Bold)
    AuthField(firstName, { firstName = it }, "First name")
    AuthField(lastName, { lastName = it }, "Last name")
    AuthField(shipName, { shipName = it }, "Ship name")
    AuthField(callSign, { callSign = it }, "Call sign")
    AuthField(satellitePhone, { satellitePhone = it }, "Satellite phone", keyboardType = KeyboardType.Phone)
    AuthField(medicineChest, { medicineChest = it }, "Medicine chest")
    // The number keyboard is only a hint, so any text can reach the field and Save parses it: "12"
    // sends 12, while "12.5" or an empty field sends null.
    AuthField(cruiseSpeed, { cruiseSpeed = it }, "Cruise speed (knots)", keyboardType = KeyboardType.Number)
    AuthField(company, { company = it }, "Company")
    Text("Language", color = BrandBlue, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    LanguageSelector(selected = language, onSelected = { language = it }, modifier = Modifier.fillMaxWidth())
    // Disabled while a save runs; every field, changed or not, goes into the request.
    AuthButton(
        "Save",
        {
            // A speed that is not a whole number is left out, so the stored one stays.
            onSave(
                UpdateProfileRequest(
                    firstName = firstName.trim(),
                    lastName = lastName.trim(),
                    shipName = shipName.trim(),
                    callSign = callSign.trim(),
                    satellitePhone = satellitePhone.trim(),
                    medicineChest = medicineChest.trim(),
                    cruiseSpeedKnots = cruiseSpeed.trim().toIntOrNull(),
                    company = company.trim(),
                    language = language.code,
                )
            )
        },
        enabled = !isSaving,
    )
}

/** Asks for the password before the account is deleted; a wrong one shows [error]. */
@Composable
private fun DeleteAccountDialog(
    isDeleting: Boolean,
    error: String?,
    onDelete: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Plain remember inside the dialog, so the typed password is dropped when the dialog closes
    // and starts empty when reopened.
    var password by remember { mutableStateOf("") }
    // Tapping outside or pressing back goes through onDismissRequest and behaves like Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Delete your account?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("This deletes your account and can't be undone. Enter your password to confirm.")
                AuthField(password, { password = it }, "Password", password = true)
                error?.let { Text(it, color = DangerRed) }
            }
        },
        confirmButton = {
            TextButton(onClick = { onDelete(password) }, enabled = !isDeleting) {
                // Delete is disabled while the request runs; the typed password goes to the model
                // untrimmed.
                Text("Delete", color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    )
}
