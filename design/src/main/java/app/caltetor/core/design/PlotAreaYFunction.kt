package app.caltetor.core.design

/** Maps a series value to its y position in the plot area. */
private class PlotAreaYFunction(
    private val plotH: Float,
    private val yRange: ClosedFloatingPointRange<Double>,
    private val span: Double,
) : (Double) -> Float {
    /**
     * Holds the plot height, range and span so each call supplies only the value.
     */
    override fun invoke(v: Double): Float = plotAreaY(plotH, yRange, span, v)
}
