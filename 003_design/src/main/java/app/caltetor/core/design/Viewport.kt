package app.caltetor.core.design

/**
 * Both sizes are Double, so fractional widths and heights are kept as they are.
 */
data class Viewport(
    val width: Double,
    val height: Double,
)
