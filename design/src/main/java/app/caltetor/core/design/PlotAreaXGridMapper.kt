package app.caltetor.core.design

import androidx.compose.ui.graphics.drawscope.DrawScope

// Same mapping as `PlotAreaXMapper`, used at a second site of the plot drawing.
internal class PlotAreaXGridMapper(
    private val days: Int,
    private val canvas: DrawScope,
) : (Int) -> Float {
    /**
     * Grid steps use the same x mapping as days, so gridlines line up.
     */
    override fun invoke(step: Int): Float = canvas.plotAreaX(days, step)
}
