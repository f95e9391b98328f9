/*
 * Holds brand colors, light and dark Material 3 color schemes built from them, and a composable
 * that wraps content in MaterialTheme, picking the scheme from the system dark-mode setting.
 */
package tech.zaltetix.communications.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * These brand colors are public top-level values, so code outside this file can use them directly
 * as well as through the schemes.
 */
val JointBlue = Color(0xFF087A92)
val JointNavy = Color(0xFF0C1B2F)
val JointCyan = Color(0xFF4DD7F3)
val JointBackground = Color(0xFFF5F7FB)

/**
 * Roles left unset in either scheme keep the Material 3 defaults.
 */
private val LightColors = lightColorScheme(
    primary = JointBlue,
    onPrimary = Color.White,
    secondary = JointCyan,
    background = JointBackground,
    onBackground = JointNavy,
    surface = Color.White,
    onSurface = JointNavy,
)

/**
 * The dark scheme uses cyan as primary and also sets container, variant and error-container roles
 * that the light scheme leaves at defaults.
 */
private val DarkColors = darkColorScheme(
    primary = JointCyan,
    onPrimary = Color(0xFF03252D),
    primaryContainer = Color(0xFF174B59),
    onPrimaryContainer = Color(0xFFD9F8FF),
    secondary = JointCyan,
    background = Color(0xFF071425),
    onBackground = Color(0xFFF2F7FB),
    surface = JointNavy,
    onSurface = Color(0xFFF2F7FB),
    surfaceVariant = Color(0xFF17283B),
    onSurfaceVariant = Color(0xFFB6C6D4),
    errorContainer = Color(0xFF592C35),
    onErrorContainer = Color(0xFFFFDADF),
)

@Composable
fun JointtechsTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        typography = Typography(),
        content = content,
    )
}
