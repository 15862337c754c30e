/*
 * Shared building blocks for the sign-in, registration, verification, waiting and profile screens:
 * one scrolling column, a title, a text field and a button, with the brand blue and error red that
 * those screens reuse. Screens place the other pieces inside AuthColumn, whose 12 dp spacing sets
 * the gap between them, so callers add no spacers of their own.
 */
package eu.lanlaren.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Brand colour for titles, buttons and link text across the auth screens.
 */
internal val BrandBlue = Color(0xFF0A4B78)
/**
 * Error red for messages and the delete action; ErrorBanner keeps its own copy of the same value.
 */
internal val DangerRed = Color(0xFFD32F2F)

/** Scrollable, padded column shared by the sign-in screens, so long forms fit small screens. */
@Composable
internal fun AuthColumn(content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the 24 dp inset scrolls with the content rather than
    // staying fixed around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * Centred bold heading in brand blue, placed at the top of each auth form.
 */
@Composable
internal fun AuthTitle(text: String) {
    Text(
        text,
        color = BrandBlue,
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}

/** Labelled single-line field; [password] hides the text. Tests find the field by its label. */
@Composable
internal fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // The password flag sets both the masking and the keyboard type, so a password field ignores
    // any keyboardType passed in.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboardType),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Full-width pill button in BrandBlue, as on the translator's setup screen. */
@Composable
internal fun AuthButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Height 50 dp with corner radius 25 dp, half the height, gives the fully rounded ends; a
    // disabled button falls back to the theme's disabled colours.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        shape = RoundedCornerShape(25.dp),
        colors = ButtonDefaults.buttonColors(containerColor = BrandBlue, contentColor = Color.White),
    ) {
        Text(text)
    }
}
