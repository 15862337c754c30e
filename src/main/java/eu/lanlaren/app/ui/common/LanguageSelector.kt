/*
 * Shows the chosen language in a read-only field that opens a menu of every supported language.
 * Only the menu's open or closed state lives here; the selection belongs to the caller, which gets
 * each pick through onSelected and must pass it back in as selected before the field changes.
 */
package eu.lanlaren.app.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Drop-down over [SUPPORTED_LANGUAGES]; a pick is reported at once through [onSelected]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguageSelector(
    selected: Language,
    onSelected: (Language) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Open or closed state of the menu, kept across recompositions by remember and never passed to
    // the caller.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = modifier,
    ) {
        // Read-only, with an onValueChange that does nothing, so the field only displays the
        // current pick, e.g. "🇬🇷 Greek"; the menuAnchor modifier routes its taps to
        // onExpandedChange.
        OutlinedTextField(
            value = "${selected.flag} ${selected.name}",
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                .fillMaxWidth(),
        )
        // Tapping outside closes the menu without a pick, so onSelected is not called and the
        // selection stays as it was.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Items follow the list's order, so English comes first. Choosing an item closes the
            // menu before reporting it, and choosing the language already shown reports it again.
            SUPPORTED_LANGUAGES.forEach { language ->
                DropdownMenuItem(
                    text = { Text("${language.flag} ${language.name}") },
                    onClick = {
                        expanded = false
                        onSelected(language)
                    },
                )
            }
        }
    }
}
