package app.caltetor.core.design

import androidx.compose.ui.unit.Dp

/**
 * Both sizes are Double, so fractional widths and heights are kept as they are.
 */
data class Viewport(
    val width: Double,
    val height: Double,
) {
    /** A viewport measured in dp, the unit [MapView] works in. */
    constructor(width: Dp, height: Dp) : this(width.value.toDouble(), height.value.toDouble())
}
