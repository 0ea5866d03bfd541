package app.caltetor.core.design

import androidx.compose.ui.graphics.drawscope.DrawScope

// Maps a day index to its x position on the canvas.
internal class PlotAreaXMapper(
    private val days: Int,
    private val canvas: DrawScope,
) : (Int) -> Float {
    /**
     * Days and canvas are fixed at construction; only the index varies.
     */
    override fun invoke(i: Int): Float = canvas.plotAreaX(days, i)
}
