package app.caltetor.core.design

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.intl.Locale

@Composable
fun AppearanceChoice.isDark(): Boolean = when (this) {
    AppearanceChoice.System -> isSystemInDarkTheme()
    AppearanceChoice.Light -> false
    AppearanceChoice.Dark -> true
}

// Resolves this map style to its basemap for the current locale language.
// Auto picks "dark" or "light" from the luminance of the theme's surface color;
// any other style uses its own id.
@Composable
fun MapStyle.resolveTheme(): String {
    // Only the language code is passed on, never the region.
    val language = Locale.current.language
    // Auto follows the applied color scheme, not the device: a surface luminance below 0.5 counts
    // as dark.
    return when (this) { MapStyle.Auto -> if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) MapTheme.DARK else MapTheme.LIGHT; else -> id }
        .let { MapTheme.basemap(it, language) }
}
