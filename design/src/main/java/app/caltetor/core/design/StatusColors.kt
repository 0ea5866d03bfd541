package app.caltetor.core.design

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Semantic accent colours for status-reporting affordances (e.g. a device's
 * battery / charge indicator).
 */
@Immutable
data class StatusColors(
    val success: Color,
    val warning: Color,
    val danger: Color,
)
