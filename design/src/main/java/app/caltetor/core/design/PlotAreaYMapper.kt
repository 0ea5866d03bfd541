package app.caltetor.core.design

// Maps a value within `yRange` into the plot's vertical band.
internal class PlotAreaYMapper(
    private val plotH: Float,
    private val yRange: ClosedFloatingPointRange<Double>,
    private val span: Double,
) : (Double) -> Float {
    /**
     * span is taken as given; nothing here checks it against yRange.
     */
    override fun invoke(v: Double): Float = plotAreaY(plotH, yRange, span, v)
}
