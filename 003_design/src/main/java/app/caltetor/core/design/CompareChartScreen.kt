package app.caltetor.core.design

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CompareArrows
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import org.jetbrains.compose.resources.stringResource

/**
 * Full-screen chart dialog with an optional comparison series. The default comparedMetricKey reads
 * metrics.first(), so metrics must not be empty unless a key is passed.
 */
@Composable
fun FullScreenCompareChart(
    title: String,
    subjectName: String?,
    metrics: List<ChartMetric>,
    athletes: List<CompareAthleteOption>,
    load: suspend (String?, DayWindow) -> ChartData,
    format: (Double) -> String,
    onClose: () -> Unit,
    zeroLine: Boolean = false,
    initialRange: ChartRange = ChartRange.ThreeMonths,
    /** Initial compared metric key. */
    comparedMetricKey: String? = metrics.first().key,
) {
    // Remembered once, so the window stays on the day the dialog opened even if it stays open past
    // midnight.
    val today = remember { Clock.System.todayIn(TimeZone.currentSystemDefault()) }
    var range by remember { mutableStateOf(initialRange) }
    var comparison by remember { mutableStateOf<Comparison?>(null) }
    var comparedKey by remember { mutableStateOf(comparedMetricKey) }
    var crosshair by remember { mutableStateOf<Int?>(null) }
    var retry by remember { mutableIntStateOf(0) }

    val window = DayWindow.ending(today, range.days)
    // Local copy so the delegated state can be smart-cast; otherWindow is null whenever there is
    // no comparison.
    val compare = comparison
    val otherWindow = compare?.let { comparisonWindow(window, it) }

    var primary by remember { mutableStateOf<Load>(Load.Loading) }
    var other by remember { mutableStateOf<Load?>(null) }

    // Effects read the latest load lambda, so a new lambda from the caller does not restart them.
    val currentLoad by rememberUpdatedState(load)

    // A new window or a bumped retry cancels the running load and starts another.
    LaunchedEffect(window, retry) {
        // Reset first so the previous window's data is not shown while the new one loads.
        primary = Load.Loading
        primary = loadSafely { currentLoad(null, window) }
    }
    // Keyed on comparison too, so clearing it drops the comparison series at once.
    LaunchedEffect(otherWindow, comparison, retry) {
        // Snapshot for smart-casting; the effect body may run after comparison changes.
        val c = comparison
        if (c != null && otherWindow != null) {
            other = Load.Loading
            other = loadSafely { currentLoad(c.metricKey, otherWindow) }
        } else {
            other = null
        }
    }

    // Platform default width is off so the dialog can span the full screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val scaffold = ChartSheetScaffold(
            title = title, subjectName = subjectName, metricKey = null, onClose = onClose, skipPartiallyExpanded = true,
        )
        ChartSheetBody(scaffold) {
            val bindConfig = LocalChartLayoutConfig.current.Compare
            val compareKey = raiseHeightKey(comparedKey, metrics)

            // Alert for the primary load; null while loading or once the data is ready.
            val primaryAlert: ChartAlert? = when (val r = primary) {
                is Load.Loading, is Load.Ready -> null
                is Load.Failed -> failureAlert(r.message) { retry++ }
            }

            // Trend of the primary series alone.
            val BaseTrend: @Composable () -> Unit = {
                CompareTrendTabContent(
                    load = primary,
                    window = window,
                    crosshairState = crosshair,
                    format = format,
                    zeroLine = zeroLine,
                    normalize = false,
                )
            }

            // Primary and comparison series; null unless both are loaded and a comparison label exists.
            val compareTrend: Pair<Series, Series>? = run {
                val mine = primary as? Load.Ready
                val theirs = other as? Load.Ready
                val label = comparison?.athleteName
                if (mine != null && theirs != null && label != null) {
                    // The comparison data is aligned to its own window, falling back to the
                    // primary one.
                    Series(mine.data, label) to Series(align(theirs.data, otherWindow ?: window), label)
                } else {
                    null
                }
            }

            // Metric carousel; choosing a metric changes the compared metric.
            val MeasureBlock: @Composable () -> Unit = {
                MetricCarousel(metrics = metrics, comparedKey = comparedKey, onComparedKey = { comparedKey = it })
                MetricExplainerLine(comparedKey, title)
            }

            // Action that clears the current comparison.
            val ResultsBlock: (@Composable () -> Unit)? =
                if (bindConfig.resultsBlock == ChartLayoutRole.Actions && comparison != null && athletes.isNotEmpty()) {
                    {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // Setting comparison to null makes the effect set other to null, so
                            // compareTrend becomes null too.
                            OutlinedButton(onClick = { comparison = null }) {
                                Icon(Icons.AutoMirrored.Filled.CompareArrows, contentDescription = null)
                                Spacer(Modifier.width(6.dp))
                                // athletes.first() cannot throw here because this block is built
                                // only when athletes is not empty.
                                Text(stringResource(Res.string.chart_change_metric, athletePickerLabel(title, athletes.first())))
                            }
                        }
                    }
                } else {
                    null
                }

            // Compare trend with the range legend overlaid at the top.
            val GraphSlot: @Composable () -> Unit = {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CompareTrendSeries(overlay = compareTrend, alert = primaryAlert, crosshairState = crosshair)
                    windowRangeLegend(crosshair, window)?.let { legend ->
                        LegendPill(text = legend, modifier = Modifier.align(Alignment.TopCenter).padding(chartBrandPadding))
                    }
                }
            }
            // Compare card.
            val MetricBlock: @Composable () -> Unit = { CompareMetricBlock() }

            // Publishes the compare trend and the compared metric key to the layout config.
            bindConfig.bind(compareTrend, compareKey)

            ChartLayoutSlots(
                config = LocalChartLayoutConfig.current,
                trendBlock = BaseTrend,
                RoleBlock = { role ->
                    when (role) {
                        ChartLayoutRole.Measure -> MeasureBlock
                        ChartLayoutRole.Graph -> GraphSlot
                        ChartLayoutRole.Metric -> MetricBlock
                        // May be null; a null block leaves the Actions role empty, as do unlisted
                        // roles.
                        ChartLayoutRole.Actions -> ResultsBlock
                        else -> null
                    }
                },
            )
        }
    }
}
