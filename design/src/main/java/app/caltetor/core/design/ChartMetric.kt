/*
 * Holds how one metric's series is labelled and coloured on a chart.
 */
package app.caltetor.core.design

import androidx.compose.ui.graphics.Color

data class ChartMetric(
    val key: String,
    val label: String,
    val color: Color,
    val dots: Boolean = false,
)
