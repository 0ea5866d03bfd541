/*
 * Builds the app's Material 3 theme from shared color constants: a dark and a light color scheme,
 * plus a dark and a light status palette. CaltetorTheme picks one of each from a single dark-mode
 * flag, which defaults to the system setting. It provides the status palette through
 * LocalStatusColors and then wraps content in MaterialTheme with the matching scheme. All palettes
 * are immutable top-level values, created once and shared by every call.
 */
package app.caltetor.core.design

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The only color here visible outside this file; the dark scheme uses it for background,
 * surfaceDim, the lowest container, and text on primary, secondary and tertiary.
 */
val Surface950 = Color(0xFF0A0A0F)

/**
 * Each brand color is the primary of its own scheme and the inversePrimary of the other, so
 * editing one changes both schemes.
 */
private val BrandLight = Color(0xFF2A3EB1)
private val BrandDark = Color(0xFF4D8AFF)
private val Surface900 = Color(0xFF111118)
private val Surface800 = Color(0xFF151520)
private val Surface700 = Color(0xFF1E1E2A)
private val Surface600 = Color(0xFF26263A)
private val InkDark = Color(0xFFF3F4F6)
private val InkMutedDark = Color(0xFF9CA3AF)
private val BorderDark = Color(0xFF1F2937)
private val OutlineDark = Color(0xFF6B7280)

private val InkLight = Color(0xFF111827)
private val InkMutedLight = Color(0xFF6B7280)
// Light's onSurfaceVariant: muted text on surface containers.
private val InkMutedOnContainerLight = Color(0xFF4B5563)
private val BorderLight = Color(0xFFE5E7EB)
private val OutlineLight = Color(0xFF6B7280)

/**
 * Each selected tint fills both primaryContainer and secondaryContainer in its scheme, so the two
 * container roles look the same.
 */
private val SelectedDark = Color(0xFF1C2742)
private val SelectedLight = Color(0xFFEAECF7)

/**
 * Caution colors serve as both the scheme's tertiary and the status warning, so Material accents
 * and status warnings look alike.
 */
private val CautionDark = Color(0xFFFBBF24)
/**
 * Dark tertiaryContainer; in dark mode, text on it uses CautionDark itself, while light mode sets
 * a separate darker amber inline.
 */
private val CautionTintDark = Color(0xFF2E2411)
private val CautionLight = Color(0xFFB45309)
private val CautionTintLight = Color(0xFFFEF3C7)

/**
 * Surface containers step from Surface950 (lowest) up to Surface600 (highest). surfaceBright
 * matches the highest step and surfaceDim matches the background; any role not named keeps
 * darkColorScheme's default.
 */
private val DarkColors: ColorScheme =
    darkColorScheme(
        primary = BrandDark,
        onPrimary = Surface950,
        primaryContainer = SelectedDark,
        onPrimaryContainer = InkDark,
        inversePrimary = BrandLight,
        secondary = InkMutedDark,
        onSecondary = Surface950,
        secondaryContainer = SelectedDark,
        onSecondaryContainer = InkDark,
        tertiary = CautionDark,
        onTertiary = Surface950,
        tertiaryContainer = CautionTintDark,
        onTertiaryContainer = CautionDark,
        background = Surface950,
        onBackground = InkDark,
        surface = Surface900,
        onSurface = InkDark,
        surfaceVariant = Surface800,
        onSurfaceVariant = InkMutedDark,
        inverseSurface = InkDark,
        inverseOnSurface = InkLight,
        outline = OutlineDark,
        outlineVariant = BorderDark,
        surfaceBright = Surface600,
        surfaceDim = Surface950,
        surfaceContainerLowest = Surface950,
        surfaceContainerLow = Surface900,
        surfaceContainer = Surface800,
        surfaceContainerHigh = Surface700,
        surfaceContainerHighest = Surface600,
    )

/**
 * Light surfaces run the other way: white for surface, bright and lowest, stepping down through
 * lighter grays to the border gray for the high and highest containers.
 */
private val LightColors: ColorScheme =
    lightColorScheme(
        primary = BrandLight,
        onPrimary = Color.White,
        primaryContainer = SelectedLight,
        onPrimaryContainer = InkLight,
        inversePrimary = BrandDark,
        secondary = InkMutedLight,
        onSecondary = Color.White,
        secondaryContainer = SelectedLight,
        onSecondaryContainer = InkLight,
        tertiary = CautionLight,
        onTertiary = Color.White,
        tertiaryContainer = CautionTintLight,
        onTertiaryContainer = Color(0xFF92400E),
        background = Color(0xFFF9FAFB),
        onBackground = InkLight,
        surface = Color.White,
        onSurface = InkLight,
        surfaceVariant = Color(0xFFF3F4F6),
        onSurfaceVariant = InkMutedOnContainerLight,
        inverseSurface = Color(0xFF1F2937),
        inverseOnSurface = InkDark,
        outline = OutlineLight,
        outlineVariant = BorderLight,
        surfaceBright = Color.White,
        surfaceDim = Color(0xFFE5E7EB),
        surfaceContainerLowest = Color.White,
        surfaceContainerLow = Color(0xFFF9FAFB),
        surfaceContainer = Color(0xFFF3F4F6),
        surfaceContainerHigh = Color(0xFFE5E7EB),
        surfaceContainerHighest = Color(0xFFE5E7EB),
    )

/**
 * Used when useDarkTheme is false; success and danger have no slot in the Material scheme and are
 * reachable only through CaltetorStatus.
 */
private val LightStatus =
    StatusColors(
        success = Color(0xFF047857),
        warning = CautionLight,
        danger = Color(0xFFB91C1C),
    )

private val DarkStatus =
    StatusColors(
        success = Color(0xFF34D399),
        warning = CautionDark,
        danger = Color(0xFFF87171),
    )

/**
 * Static: a new value recomposes the whole subtree rather than tracking readers, which suits a
 * value that changes only with useDarkTheme. Without a CaltetorTheme ancestor, reads fall back to the
 * dark palette.
 */
internal val LocalStatusColors = staticCompositionLocalOf { DarkStatus }

/** Caltetor design system over Material 3. */
@Composable
fun CaltetorTheme(
    useDarkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The status palette and the Material scheme come from the same flag, so content always sees a
    // matched pair; for example, useDarkTheme=false yields LightStatus with LightColors.
    CompositionLocalProvider(LocalStatusColors provides if (useDarkTheme) DarkStatus else LightStatus) {
        // Only colorScheme is set, so typography and shapes keep the Material 3 defaults.
        MaterialTheme(
            colorScheme = if (useDarkTheme) DarkColors else LightColors,
            content = content,
        )
    }
}
