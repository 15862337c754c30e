/*
 * Builds the app's Material 3 theme from three brand colours and a typography whose every style
 * uses Inter. Screens get both by being wrapped in MarinaTheme.
 */
package eu.lanlaren.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import eu.lanlaren.app.R

private val BrandBlue = Color(0xFF0A4B78)
private val OfficerGreen = Color(0xFF16A34A)
private val DangerRed = Color(0xFFD32F2F)

/** The inter_* fonts in res/font, one per weight the screens use. */
val Inter = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
)

/**
 * Only these slots are set, and the rest keep lightColorScheme's defaults. There is no dark
 * scheme, so the theme stays light under system dark mode.
 */
private val MarinaColors = lightColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    secondary = OfficerGreen,
    onSecondary = Color.White,
    error = DangerRed,
    background = Color.White,
    surface = Color.White,
)

private fun TextStyle.inter() = copy(fontFamily = Inter)

/**
 * Starts from the default Material 3 styles and changes only the font family, so sizes, weights
 * and line heights stay as Material defines them.
 */
private val MarinaTypography = Typography().run {
    // The arguments are positional and follow the constructor's order from display to label, so
    // swapping two would silently swap those styles.
    Typography(
        displayLarge.inter(), displayMedium.inter(), displaySmall.inter(),
        headlineLarge.inter(), headlineMedium.inter(), headlineSmall.inter(),
        titleLarge.inter(), titleMedium.inter(), titleSmall.inter(),
        bodyLarge.inter(), bodyMedium.inter(), bodySmall.inter(),
        labelLarge.inter(), labelMedium.inter(), labelSmall.inter(),
    )
}

/** Material 3 in the app's colours, with its typography on the Inter fonts. */
@Composable
fun MarinaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = MarinaColors, typography = MarinaTypography, content = content)
}
