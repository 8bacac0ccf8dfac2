/*
 * Provides the app's Material 3 theme: it wraps Compose content in MaterialTheme with the fixed
 * light color scheme defined here and the shared Typography.
 */
package pl.elnelor.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colors not set here, such as onSecondary or error, fall back to the Material 3 light defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF0A5C36),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFBFECCF),
    secondary = Color(0xFF855B00),
    background = Color(0xFFF5F1E8),
    surface = Color(0xFFFFFBF4),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF7DD8A8),
    secondary = Color(0xFFFFC44D),
    background = Color(0xFF191814),
    surface = Color(0xFF23211C),
)

@Composable
fun ElnelorTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, typography = Typography, content = content)
}
