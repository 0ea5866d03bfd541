/*
 * Shows a metric chart as a full-screen dialog, with a range picker and an optional comparison
 * against the previous period, last year, a picked start date or another athlete.
 * FullScreenCompareChart owns all state holders and passes them down as MutableState to the top
 * bar and body, which write through them. Two LaunchedEffects fetch the own and compared series
 * through the suspend load callback, and loadSafely wraps each result as a Load. The body aligns
 * the loaded series by day into rows per metric, which feed the legend, the crosshair readout and
 * PlotArea; PlotArea draws the canvas through drawPlotArea and drawSeries. CompareMenu keeps its
 * own saveable flags for the dropdown, date picker and athlete picker, and reports each choice
 * through onPick.
 */
package app.caltetor.core.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.cancel
import app.caltetor.core.design.resources.chart_compare_athlete
import app.caltetor.core.design.resources.chart_compare_empty_pick
import app.caltetor.core.design.resources.chart_compare_from
import app.caltetor.core.design.resources.chart_compare_last_year
import app.caltetor.core.design.resources.chart_compare_no_values
import app.caltetor.core.design.resources.chart_compare_other_athlete
import app.caltetor.core.design.resources.chart_compare_previous
import app.caltetor.core.design.resources.chart_compare_remove
import app.caltetor.core.design.resources.chart_load_failed
import app.caltetor.core.design.resources.chart_no_values
import app.caltetor.core.design.resources.chart_range_1y
import app.caltetor.core.design.resources.chart_range_3m
import app.caltetor.core.design.resources.chart_range_6m
import app.caltetor.core.design.resources.chart_range_6w
import app.caltetor.core.design.resources.chart_retry
import app.caltetor.core.design.resources.chart_touch_hint
import app.caltetor.core.design.resources.confirm
import app.caltetor.core.design.resources.search
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.todayIn
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** Loading state of chart data: in progress, ready with data, or failed. */
private sealed interface Load {
    /**
     * Set at the start of every fetch, so the body shows a progress bar instead of the previous
     * window's data while a load runs.
     */
    data object Loading : Load
    data class Ready(val data: ChartData) : Load
    /**
     * Produced by loadSafely for any non-cancellation exception; the body answers it with a retry
     * row that bumps the shared retry counter.
     */
    data object Failed : Load
}

/**
 * The names of the two series: the caller's own and, when known, the other one.
 */
private data class SeriesNames(
    val mine: String,
    val theirs: String?,
)

/**
 * Full-screen chart dialog with an optional comparison series. The default comparedMetricKey reads
 * metrics.first(), so metrics must not be empty unless a key is passed. [load] gets a null id for
 * the subject's own series and the athlete's id when the comparison is another athlete.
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
    /**
     * Remembered without keys, so the date is computed once and stays fixed while the dialog is
     * composed, even across midnight; every window is derived from it.
     */
    val today = remember { Clock.System.todayIn(TimeZone.currentSystemDefault()) }
    // The state holders are handed to the top bar and the body, which write through them.
    val rangeState = remember { mutableStateOf(initialRange) }
    /**
     * Null means nothing is compared; only the top bar's menu writes it, and the body reads it to
     * decide between one or two series.
     */
    val comparisonState = remember { mutableStateOf<Comparison?>(null) }
    /**
     * Seeded once from the parameter because remember has no key; a later change of
     * comparedMetricKey from the caller does not reach this state, only the metric chips do.
     */
    val comparedKeyState = remember { mutableStateOf(comparedMetricKey) }
    /**
     * Index into the day-aligned rows of the current window, or null when no day is picked; range
     * and comparison changes reset it to null.
     */
    val crosshairState = remember { mutableStateOf<Int?>(null) }
    /**
     * Both load effects list this counter as a key, so incrementing it from any retry button
     * reruns the own and the compared fetch together.
     */
    val retryState = remember { mutableIntStateOf(0) }
    val range by rangeState
    val comparison by comparisonState
    val retry by retryState

    /**
     * Recomputed on every recomposition and used as an effect key, so the primary load restarts
     * only when the new window differs from the previous one.
     */
    val window = DayWindow.ending(today, range.days)
    val compare = comparison
    /**
     * Null whenever nothing is compared; the second effect treats that as the signal to drop the
     * compared series.
     */
    val otherWindow = compare?.let { comparisonWindow(window, it) }

    /**
     * Held in remembered MutableState rather than plain vars so the same holders can be handed to
     * the body, which reads them while the effects write.
     */
    val primaryState = remember { mutableStateOf<Load>(Load.Loading) }
    val otherState = remember { mutableStateOf<Load?>(null) }
    var primary by primaryState
    var other by otherState

    /**
     * The effects call through this holder, so a new load lambda from the caller is used on the
     * next fetch without restarting either effect.
     */
    val currentLoad = rememberUpdatedState(load)

    /**
     * A change of window or retry cancels the running fetch; loadSafely rethrows that
     * cancellation, so a stale result is never written into primary.
     */
    LaunchedEffect(window, retry) {
        primary = Load.Loading
        primary = loadSafely { fullScreenInitialLoad(currentLoad, window) }
    }
    /**
     * Keyed on the comparison too, so switching between two comparisons that yield an equal window
     * still refetches the compared series.
     */
    LaunchedEffect(otherWindow, comparison, retry) {
        // Read once into a local so the null check and the fetch see the same comparison.
        val c = comparison
        if (c != null && otherWindow != null) {
            other = Load.Loading
            other = loadSafely { fullScreenOtherLoad(c, otherWindow, currentLoad) }
        } else {
            // Clearing to null removes the compared line, its legend entry and its failure or
            // empty message from the body.
            other = null
        }
    }

    /**
     * usePlatformDefaultWidth = false lets the dialog span the whole screen width; the Scaffold's
     * fillMaxSize then fills it.
     */
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The holders themselves are passed, not their values, so the range chips, metric chips,
        // menu and crosshair gesture write straight into the state the effects read.
        fullScreenCompareChartContent(
            title, subjectName, onClose, athletes, today, comparisonState, crosshairState, metrics, window, otherWindow,
            format, zeroLine, rangeState, comparedKeyState, primaryState, retryState, otherState,
        )
    }
}

/**
 * Lays out the dialog's Scaffold, giving the top bar the comparison and crosshair holders and the
 * body every holder plus the window pair.
 */
@Composable
private fun fullScreenCompareChartContent(
    title: String,
    subjectName: String?,
    onClose: () -> Unit,
    athletes: List<CompareAthleteOption>,
    today: LocalDate,
    comparison: MutableState<Comparison?>,
    crosshair: MutableState<Int?>,
    metrics: List<ChartMetric>,
    window: DayWindow,
    otherWindow: DayWindow?,
    format: (Double) -> String,
    zeroLine: Boolean,
    range: MutableState<ChartRange>,
    metricKey: MutableState<String?>,
    primary: MutableState<Load>,
    retry: MutableIntState,
    other: MutableState<Load?>,
) {
    // The top bar and body share the same comparison and crosshair holders, so a pick in the menu
    // is seen by the body on the next recomposition.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            fullScreenCompareChartTopBar(title, subjectName, onClose, athletes, today, comparison, crosshair)
        },
        content = { padding ->
            fullScreenCompareChartBody(
                metrics,
                subjectName,
                title,
                window,
                otherWindow,
                format,
                zeroLine,
                today,
                range,
                crosshair,
                comparison,
                metricKey,
                primary,
                retry,
                other,
                padding,
            )
        },
    )
}

// Top bar of the full-screen compare chart: title, close icon and the comparison menu.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun fullScreenCompareChartTopBar(
    title: String,
    subjectName: String?,
    onClose: () -> Unit,
    athletes: List<CompareAthleteOption>,
    today: LocalDate,
    comparisonState: MutableState<Comparison?>,
    crosshairState: MutableState<Int?>,
) {
    TopAppBar(
        title = { topBarTitle(title, subjectName) },
        navigationIcon = { closeIcon(onClose) },
        actions = { topBarActions(athletes, today, comparisonState, crosshairState) },
    )
}

// The header reads "title · name", or just "title" without a subject name.
@Composable
private fun topBarTitle(title: String, subjectName: String?) {
    Text(listOfNotNull(title, subjectName).joinToString(" · "), maxLines = 1)
}

/**
 * Bridges the app bar's action slot to CompareMenu, reading the current comparison and handing it
 * a pick callback.
 */
@Composable
private fun RowScope.topBarActions(
    athletes: List<CompareAthleteOption>,
    today: LocalDate,
    comparisonState: MutableState<Comparison?>,
    crosshairState: MutableState<Int?>,
) {
    val comparison = comparisonState.value
    // Remembered without keys because the holders it captures are themselves remembered in the
    // parent and never replaced; the crosshair is cleared because its day index belonged to the
    // previous alignment.
    val onPick = remember {
        { next: Comparison? ->
            comparisonState.value = next; crosshairState.value = null
        }
    }
    CompareMenu(comparison, athletes, today, onPick)
}

// Picking a range also clears the crosshair.
private fun selectRange(r: ChartRange, rangeState: MutableState<ChartRange>, crosshairState: MutableState<Int?>) {
    rangeState.value = r
    // The old index pointed at a day of the previous window, so keeping it would mark an unrelated
    // day.
    crosshairState.value = null
}

@Composable
private fun ChartRange.rangeLabel() {
    // rangeName maps each range to its string resource; this only renders it.
    Text(stringResource(rangeName(this)))
}

private fun selectMetric(m: ChartMetric, metricKeyState: MutableState<String?>) {
    // Only the key is stored; the body filters metrics against it each time it draws a comparison.
    metricKeyState.value = m.key
}

@Composable
private fun ChartMetric.metricLabel() {
    Text(label)
}

private fun moveCrosshair(crosshairState: MutableState<Int?>, index: Int) {
    // The index is written as given; readers use getOrNull, so an index past the rows simply shows
    // nothing.
    crosshairState.value = index
}

@Composable
private fun closeIcon(onClose: () -> Unit) {
    // Same action as dismissing the dialog: both call onClose.
    IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
}

/**
 * Renders range chips, metric chips while comparing, then the load state: progress bar, retry row,
 * or legend, readout and plot built from the aligned rows.
 */
@Composable
private fun fullScreenCompareChartBody(
    metrics: List<ChartMetric>,
    subjectName: String?,
    title: String,
    window: DayWindow,
    otherWindow: DayWindow?,
    format: (Double) -> String,
    zeroLine: Boolean,
    today: LocalDate,
    rangeState: MutableState<ChartRange>,
    crosshairState: MutableState<Int?>,
    comparisonState: MutableState<Comparison?>,
    metricKeyState: MutableState<String?>,
    primaryState: MutableState<Load>,
    retryState: MutableIntState,
    otherState: MutableState<Load?>,
    padding: PaddingValues,
) {
    // Delegated reads subscribe this composable to each holder, so a write from any child
    // recomposes the body.
    var selected by rangeState
    var crosshair by crosshairState
    val comparison by comparisonState
    var metricKey by metricKeyState
    val load by primaryState
    var retry by retryState
    val other by otherState

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Scrolls sideways instead of wrapping, so the chips keep one row on narrow screens.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per ChartRange entry, in declaration order; the selected one matches the
            // range holder by equality.
            for (range in ChartRange.entries) {
                FilterChip(
                    selected = range == selected,
                    onClick = { selectRange(range, rangeState, crosshairState) },
                    label = { range.rangeLabel() },
                )
            }
        }

        // A single metric needs no picker, so the chip row appears only with a comparison and more
        // than one metric.
        val comparing = comparison != null
        /* When comparing, only one metric is drawn: this row picks which. */
        if (comparing && metrics.size > 1) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (choice in metrics) {
                    FilterChip(
                        selected = choice.key == metricKey,
                        onClick = { selectMetric(choice, metricKeyState) },
                        label = { choice.metricLabel() },
                    )
                }
            }
        }

        // Bound to a local so the Ready branch can read loaded.data through a smart cast.
        when (val loaded = load) {
            Load.Loading -> {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            Load.Failed -> {
                // Bumping retry reruns both effects, so the compared series is refetched as well.
                Failed(onRetry = { retry++ })
            }

            is Load.Ready -> {
                val c = comparison
                /* When comparing, only the picked metric is drawn. */
                val drawn = if (c != null) metrics.filter { it.key == metricKey } else metrics
                // Null while the compared series is loading, failed or absent, so all later checks
                // treat those cases as no compared data.
                val otherData = (other as? Load.Ready)?.data
                // Against an athlete, the own series is named after the subject, falling back to
                // the title; otherwise it is named by its date span via period, e.g. only the span
                // when subjectName is null.
                val soloName = if (c is Comparison.Athlete) subjectName ?: title else period(subjectName, today, window)
                val names =
                    SeriesNames(
                        mine = soloName,
                        theirs =
                            when {
                                // An athlete comparison names the other series after that athlete;
                                // any date comparison names it by its own window's span.
                                c is Comparison.Athlete -> c.name
                                otherWindow != null ->
                                    period(
                                        subjectName,
                                        today,
                                        otherWindow,
                                    )

                                else -> null
                            },
                    )
                // The legend shows before any message, so the series names stay visible even when
                // values are missing.
                Legend(drawn, names)

                /* The compare series failed or holds nothing: say so above the chart. */
                when {
                    // A failed compared series shows its own retry row while the primary chart
                    // still renders below.
                    other == Load.Failed -> Failed(onRetry = { retry++ })
                    // Names the compared series, or the title when it has no name, in the empty
                    // message.
                    otherData != null && otherData.isEmpty -> Message(stringResource(Res.string.chart_compare_no_values, names.theirs ?: title))
                }

                // The empty message replaces the chart only when both sides are empty; with one
                // side holding values the chart is still drawn.
                if (loaded.data.isEmpty && (otherData == null || otherData.isEmpty)) {
                    Message(stringResource(Res.string.chart_no_values))
                } else {
                    // One list per drawn metric key, each entry carrying the own value and the
                    // compared value and date for one day; these fields are read by the readout
                    // and the plot.
                    val rows =
                        drawn.associate { metric ->
                            metric.key to
                                alignByDay(
                                    window,
                                    loaded.data.series[metric.key].orEmpty(),
                                    otherWindow,
                                    otherData?.series?.get(metric.key).orEmpty(),
                                )
                        }
                    // Placed above the plot, so the readout updates as the crosshair moves without
                    // covering the drawing.
                    Readout(crosshair, rows, drawn, names, format)
                    // weight(1f) gives the plot all height left after the chips, legend and
                    // readout; the description joins title and series names, e.g. "Weight, own,
                    // theirs".
                    PlotArea(
                        window,
                        rows,
                        drawn,
                        /* The primary data goes along only without a comparison. */
                        if (c == null) loaded.data else null,
                        zeroLine,
                        crosshair,
                        { moveCrosshair(crosshairState, it) },
                        format,
                        listOfNotNull(title, names.mine, names.theirs).joinToString(", "),
                        today,
                        Modifier.weight(1f).fillMaxWidth(),
                    )
                }
            }
        }
    }
}

// Subject name (if any) followed by the window's date range.
private fun period(subjectName: String?, today: LocalDate, w: DayWindow): String =
    listOfNotNull(subjectName, rangeLabel(w.start, w.end, today)).joinToString(" · ")

// Cancellation is rethrown; any other failure becomes Load.Failed.
private suspend fun loadSafely(block: suspend () -> ChartData): Load =
  try {
    // Only a normal return reaches Ready, so a Ready value always holds the data block produced.
    Load.Ready(block())
  } catch (e: CancellationException) {
    // Rethrown so the effect's cancellation on a key change or on leaving composition propagates
    // instead of being stored as Failed.
    throw e
  } catch (e: Exception) {
    // Catches Exception only, so Errors raised by the loader are not turned into Failed.
    Load.Failed
  }

private fun rangeName(r: ChartRange): StringResource =
  when (r) {
    ChartRange.SixWeeks -> Res.string.chart_range_6w
    ChartRange.ThreeMonths -> Res.string.chart_range_3m
    ChartRange.SixMonths -> Res.string.chart_range_6m
    ChartRange.OneYear -> Res.string.chart_range_1y
  }

@Composable
private fun Message(text: String) {
  // Shared style for hints and empty notices, muted against the chart.
  Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun Failed(onRetry: () -> Unit) {
  // Used both for the primary load and for the compared series; the passed onRetry decides what
  // reruns.
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(stringResource(Res.string.chart_load_failed), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
    TextButton(onClick = onRetry) { Text(stringResource(Res.string.chart_retry)) }
  }
}

/** A legend swatch: a dot (hollow when dashed) for dotted metrics, else a line (dashed when dashed). */
@Composable
private fun Swatch(color: Color, dashed: Boolean, dots: Boolean) {
    // A fixed 24dp canvas keeps every legend swatch the same width whatever the metric.
    Canvas(Modifier.size(24.dp)) {
        val y = size.height / 2
        if (dots) {
            // The dot has a 3dp radius: filled for the own series, a 1.5dp ring when dashed,
            // matching how drawSeries marks compared points.
            drawCircle(color, 3.dp.toPx(), Offset(size.width / 2, y), style = if (dashed) Stroke(1.5.dp.toPx()) else Fill)
        } else {
            // A 2dp round-capped line across the full width, dashed for the compared series.
            drawLine(color, Offset(0f, y), Offset(size.width, y), 2.dp.toPx(), StrokeCap.Round, pathEffect = if (dashed) dash() else null)
        }
    }
}

/**
 * Each 10dp cycle is 6dp on and 4dp off, so the 24dp swatch shows two full dashes.
 */
private fun DrawScope.dash(): PathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))

@Composable
private fun LegendItem(color: Color, dashed: Boolean, dots: Boolean, label: String) {
    // Pairs a swatch with its label so legend and readout entries line up the same way.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Swatch(color, dashed, dots)
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Legend(drawn: List<ChartMetric>, names: SeriesNames) {
    // The same colour role as PlotArea's neutral, so the compared series' swatch matches its line
    // on the chart.
    val neutral = MaterialTheme.colorScheme.onSurfaceVariant
    // FlowRow wraps entries onto further lines when names are long.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        legendContent(names, drawn, neutral)
    }
}

/** The legend: the drawn metrics, or the two named series when one is compared against another. */
@Composable
private fun FlowRowScope.legendContent(
    names: SeriesNames,
    drawn: List<ChartMetric>,
    neutral: Color,
) {
    // Without a second name, one entry per drawn metric; with one, exactly two entries that take
    // the first drawn metric's colour and dot style, the own solid and the compared dashed in
    // neutral.
    if (names.theirs == null) drawn.forEach { LegendItem(it.color, false, it.dots, it.label) }
    else {
        val m = drawn.first()
        LegendItem(m.color, false, m.dots, names.mine); LegendItem(neutral, true, m.dots, names.theirs)
    }
}

/** The crosshair value box; shows a touch hint while no day is selected. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Readout(
    crosshair: Int?,
    rows: Map<String, List<AlignedDay>>,
    drawn: List<ChartMetric>,
    names: SeriesNames,
    format: (Double) -> String,
) {
    // Copied to a local so the index read below is the same one that picked the first day.
    val i = crosshair
    // Resolves the picked day from the first drawn metric's row; a null crosshair, a missing row
    // or an index past its end all show the touch hint and return early.
    val first = (if (i != null) rows[drawn.first().key]?.getOrNull(i) else null) ?: run {
        Message(stringResource(Res.string.chart_touch_hint))
        return
    }
    val neutral = MaterialTheme.colorScheme.onSurfaceVariant
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // i is non-null here because first is only found when i was non-null.
        readoutContent(names, first, drawn, format, neutral, rows, i!!)
    }
}

/**
 * Dates in the readout always include the year, since a compared day may fall in another year.
 */
private fun numericDay(date: LocalDate): String = numericDate(date, withYear = true)

@Composable
private fun FlowRowScope.readoutContent(
    names: SeriesNames,
    first: AlignedDay,
    drawn: List<ChartMetric>,
    format: (Double) -> String,
    neutral: Color,
    rows: Map<String, List<AlignedDay>>,
    crosshair: Int,
) {
    // Single-series mode: one date heading, then a labelled value per drawn metric at the
    // crosshair index.
    if (names.theirs == null) {
        Text(numericDay(first.date), style = MaterialTheme.typography.labelMedium)
        drawn.forEach { m ->
            val v = rows[m.key]?.getOrNull(crosshair)?.value
            // A missing value prints an en dash, so a metric with no reading that day reads like
            // "label –".
            LegendItem(m.color, false, m.dots, "${m.label} ${if (v == null) "–" else format(v)}")
        }
    } else {
        // Comparison mode: two entries built from the first drawn metric, own date and value, then
        // compared date and value.
        val m = drawn.first()
        LegendItem(
            m.color,
            false,
            m.dots,
            "${numericDay(first.date)} ${
                first.value
                    ?.let(
                        format,
                    ) ?: "–"
            }",
        )
        // trim drops the leading space when compareDate is null, so a compared value 5 formatted
        // as "5" reads "5" rather than " 5".
        LegendItem(
            neutral,
            true,
            m.dots,
            "${
                first.compareDate
                    ?.let(
                        ::numericDay,
                    ).orEmpty()
            } ${first.compareValue?.let(format) ?: "–"}".trim(),
        )
    }
}

/**
 * Chart area: grid and reference lines → band → one series per metric (line for continuous
 * signals, dots for discrete ones) → optional crosshair. Paths break across null days so a
 * gap never draws a false line through missing readings. Description is the chart's
 * accessible name.
 */
@Composable
private fun PlotArea(
    window: DayWindow,
    rows: Map<String, List<AlignedDay>>,
    metrics: List<ChartMetric>,
    band: ChartData?,
    zeroLine: Boolean,
    crosshair: Int?,
    onCrosshair: (Int) -> Unit,
    format: (Double) -> String,
    description: String,
    today: LocalDate,
    modifier: Modifier,
) {
    // Gridlines use the outline variant so they stay fainter than the series.
    val grid = MaterialTheme.colorScheme.outlineVariant
    val ink = MaterialTheme.colorScheme.onSurfaceVariant
    // The same colour role as ink, kept separate so the compared series and the axis text can
    // diverge.
    val neutral = MaterialTheme.colorScheme.onSurfaceVariant
    // 10% alpha keeps the band visible behind lines without hiding them.
    val bandFill = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f)

    val labelStyle = MaterialTheme.typography.bodySmall.copy(color = ink)
    // Remembered so text layout caches survive recompositions of the plot.
    val measurer = rememberTextMeasurer()

    // band is null while comparing, so lows and highs are null and no band is drawn in that mode.
    val lows = band?.let { alignByDay(window, it.bandLow) }
    val highs = band?.let { alignByDay(window, it.bandHigh) }

    // The Y‑range pools every plotted series plus band bounds so nothing clips.
    val all = rows.values.flatMap { r -> r.flatMap { listOf(it.value, it.compareValue) } }
        .plus(lows.orEmpty().map { it.value })
        .plus(highs.orEmpty().map { it.value })
    // Computed from all the values pooled above, so the axis labels and every y position share one
    // scale.
    val yRange = valueRange(all, zeroLine)
    // The day count drives both the x spacing and the gesture, so both see the same window length.
    val days = window.days

    Canvas(
        modifier = modifier
            .semantics(mergeDescendants = false) { plotAreaDescription(description, this) }
            .pointerInput(days) {
                // Press-drag a finger/pointer along the plot to read values.
                awaitEachGesture { crosshairGesture(onCrosshair, days) }
            },
    ) {
        drawPlotArea(
            this, window, today, days, rows, metrics, crosshair, yRange, zeroLine, lows, highs,
            neutral, bandFill, ink, grid, labelStyle, measurer, format,
        )
    }
}

/**
 * Sets the plot's accessible name; mergeDescendants is false, so the canvas keeps its own node.
 */
private fun plotAreaDescription(description: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = description
}

private fun drawPlotArea(
    canvas: DrawScope,
    window: DayWindow,
    today: LocalDate,
    days: Int,
    rows: Map<String, List<AlignedDay>>,
    metrics: List<ChartMetric>,
    crosshair: Int?,
    yRange: ClosedFloatingPointRange<Double>,
    zeroLine: Boolean,
    lows: List<AlignedDay>?,
    highs: List<AlignedDay>?,
    neutral: Color,
    bandFill: Color,
    ink: Color,
    grid: Color,
    labelStyle: TextStyle,
    measurer: TextMeasurer,
    format: (Double) -> String,
) {
    // 20dp is kept free under the plot for the date labels; h is the height left for values.
    val pad = with(canvas) { 20.dp.toPx() }
    val h = canvas.size.height - pad
    // span scales every value inside the range into the plot height.
    val span = yRange.endInclusive - yRange.start

    // Local helpers bind the plot geometry so each draw call needs only an index or a value.
    fun yOf(v: Double): Float = plotAreaY(h, yRange, span, v)
    fun xOf(i: Int): Float = canvas.plotAreaX(days, i)

    // Gridlines: top, bottom, and a zero line when the range crosses it.
    canvas.drawLine(grid, Offset(0f, h), Offset(canvas.size.width, h), 1f)
    canvas.drawLine(grid, Offset(0f, 0f), Offset(canvas.size.width, 0f), 1f)
    // Drawn only when asked for and when zero lies strictly inside the range, so it never overlaps
    // the top or bottom line.
    if (zeroLine && yRange.start < 0.0 && yRange.endInclusive > 0.0) {
        canvas.drawLine(grid, Offset(0f, yOf(0.0)), Offset(canvas.size.width, yOf(0.0)), 1f)
    }

    // Low-high band behind the metric lines, over the days where both ends are known.
    if (lows != null && highs != null) {
        // Only days with both ends known take part; a day missing either end is skipped.
        val indices = lows.indices.filter { lows[it].value != null && highs[it].value != null }
        // At least two points are needed before a filled outline has any area.
        if (indices.size >= 2) {
            val p = Path()
            // Traces the top edge left to right along highs, then back right to left along lows;
            // with indices 0, 2, 3 the path runs high 0 to high 2 to high 3, low 3 to low 2 to low
            // 0, then closes.
            indices.forEachIndexed { n, i ->
                if (n == 0) p.moveTo(xOf(i), yOf(highs[i].value!!)) else p.lineTo(xOf(i), yOf(highs[i].value!!))
            }
            indices.reversed().forEach { i -> p.lineTo(xOf(i), yOf(lows[i].value!!)) }
            p.close()
            // Drawn before the series so every line sits on top of the band.
            canvas.drawPath(p, bandFill)
        }
    }

    // Metric overlay: each metric in its colour, its compare values dashed in neutral.
    metrics.forEach { metric ->
        val rs = rows[metric.key] ?: emptyList()
        // Own values in the metric colour, solid; with no comparison the compared values are null
        // on every day, so the second call draws nothing.
        drawSeries(canvas, rs.map { it.value }, metric.color, metric.dots, false, ::xOf, ::yOf)
        drawSeries(canvas, rs.map { it.compareValue }, neutral, metric.dots, true, ::xOf, ::yOf)
    }

    // Crosshair: one guideline and a dot per layer on the selected day.
    crosshair?.let { i ->
        canvas.drawLine(ink, Offset(xOf(i), 0f), Offset(xOf(i), h), with(canvas) { 1.dp.toPx() })
        metrics.forEach { metric ->
            val rs = rows[metric.key] ?: return@forEach
            rs.getOrNull(i)?.value?.let {
                // A filled 4dp dot for the own value; a hollow ring of the same radius marks the
                // compared value below.
                canvas.drawCircle(metric.color, with(canvas) { 4.dp.toPx() }, Offset(xOf(i), yOf(it)))
            }
            rs.getOrNull(i)?.compareValue?.let {
                canvas.drawCircle(neutral, with(canvas) { 4.dp.toPx() }, Offset(xOf(i), yOf(it)), style = Stroke(with(canvas) { 2.dp.toPx() }))
            }
        }
    }

    // Axis labels: the y-range ends on the left, the first and last day below the plot.
    canvas.drawText(measurer, format(yRange.endInclusive), Offset(with(canvas) { 4.dp.toPx() }, with(canvas) { 2.dp.toPx() }), labelStyle)
    // Measured first so the bottom label can sit just above the baseline by its own height.
    val bottomLabel = measurer.measure(format(yRange.start), labelStyle)
    canvas.drawText(bottomLabel, topLeft = Offset(with(canvas) { 4.dp.toPx() }, h - bottomLabel.size.height - with(canvas) { 2.dp.toPx() }))
    // The same date is passed as both ends so one day is labelled; the first day is left-aligned
    // under the plot.
    canvas.drawText(measurer, rangeLabel(window.start, window.start, today), Offset(0f, h + with(canvas) { 2.dp.toPx() }), labelStyle)
    // Measured so the last day's label can be right-aligned to the canvas edge.
    val rightLabel = measurer.measure(rangeLabel(window.end, window.end, today), labelStyle)
    canvas.drawText(rightLabel, topLeft = Offset(canvas.size.width - rightLabel.size.width, h + with(canvas) { 2.dp.toPx() }))
}

private fun drawSeries(
    canvas: DrawScope,
    values: List<Double?>,
    color: Color,
    dots: Boolean,
    dashed: Boolean,
    xOf: (Int) -> Float,
    yOf: (Double) -> Float,
) {
    // The compared dash is 8 px on, 6 px off in raw pixels, not dp like the legend swatch.
    val dashEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(8f, 6f)) else null

    // Gaps split the series: segments connect only across adjacent recorded days.
    var prev: Int? = null
    values.forEachIndexed { i, v ->
        v ?: return@forEachIndexed
        // True when the previous recorded day is not directly before this one; for the first value
        // prev is null, so it is false.
        val isGap = prev?.let { it != i - 1 } ?: false
        // For values 5, 6, null, 8: index 1 draws a line from 0, index 3 draws no line since prev
        // is 1, and is marked as a gap.
        prev?.let { p ->
            if (p == i - 1) {
                // values[p] is non-null because prev is only ever set on a non-null value.
                canvas.drawLine(
                    color, Offset(xOf(p), yOf(values[p]!!)), Offset(xOf(i), yOf(v)),
                    strokeWidth = with(canvas) { 2.dp.toPx() }, pathEffect = dashEffect,
                )
            }
        }
        prev = i
        // Dot metrics mark every value; line metrics mark only a value that follows a gap, so a
        // point cut off by missing days still shows.
        if (dots || isGap) {
            if (dashed) {
                // Compared points are 2.5dp rings with a 1.5dp stroke, own points filled 3dp dots,
                // as in the legend swatch.
                canvas.drawCircle(color, with(canvas) { 2.5f.dp.toPx() }, Offset(xOf(i), yOf(v)), style = Stroke(with(canvas) { 1.5f.dp.toPx() }))
            } else {
                canvas.drawCircle(color, with(canvas) { 3f.dp.toPx() }, Offset(xOf(i), yOf(v)))
            }
        }
    }
}

// Horizontal position of day [i] spread over the canvas width; a single day sits at the left edge.
internal fun DrawScope.plotAreaX(days: Int, i: Int): Float =
    if (days <= 1) 0f else size.width * i / (days - 1)

// Vertical position of [v] inside [yRange], with the range's start at the bottom of the plot.
internal fun plotAreaY(plotH: Float, yRange: ClosedFloatingPointRange<Double>, span: Double, v: Double): Float =
    (plotH * (1 - (v - yRange.start) / span)).toFloat()

/**
 * Compare button with its menu of comparisons: previous period, last year, from a picked start
 * date or another athlete, and remove while one is [active]. [onPick] gets the new comparison, or
 * null when it is removed; the date and athlete entries only open a second step.
 */
@Composable
fun CompareMenu(
    active: Comparison?,
    athletes: List<CompareAthleteOption>,
    today: LocalDate,
    onPick: (Comparison?) -> Unit,
) {
    // Being saveable, the flags survive configuration changes.
    val open = rememberSaveable { mutableStateOf(false) }
    // Saveable, so an open date picker is shown again after a configuration change.
    val pickingStart = rememberSaveable { mutableStateOf(false) }
    val pickingAthlete = rememberSaveable { mutableStateOf(false) }
    // The Box anchors the dropdown to the button's position.
    Box {
        TextButton(onClick = { open.value = true }) { Text("Compare") }
        // The dismiss lambda only closes the menu; a pick is reported through onPick.
        CompareMenuDropdown(open, { open.value = false }, active, onPick, pickingStart, pickingAthlete, athletes)
    }
    // Composed only while the flag is set, so the picker state is created afresh each time the
    // dialog opens.
    if (pickingStart.value) {
        // Preselects the start of an active date comparison as UTC midnight, the form
        // DatePickerState uses for its millis.
        val initial =
            (active as? Comparison.From)?.start
                ?.atStartOfDayIn(TimeZone.UTC)
                ?.toEpochMilliseconds()
        // Years run from 2000 up to the current year; a date comparison is only offered for those
        // years.
        val datePicker =
            rememberDatePickerState(
                initialSelectedDateMillis = initial,
                yearRange = 2000..today.year,
                selectableDates =
                    object : SelectableDates {
                        // Past days only.
                        override fun isSelectableDate(utcTimeMillis: Long): Boolean = utcDate(utcTimeMillis) < today
                    },
            )
        // The dialog reports through the same onPick as the menu, so a chosen date replaces any
        // earlier comparison.
        CompareDatePickerDialog(datePicker, onPick, pickingStart)
    }
    // Composed only while the flag is set, which also discards the search text when the picker
    // closes.
    if (pickingAthlete.value) {
        AthletePicker(
            athletes = athletes,
            onDismiss = { setPickingAthlete(pickingAthlete, false) },
            onPick = { athlete -> pickAthlete(onPick, pickingAthlete, athlete) },
        )
    }
}

// Menu of comparison choices; athlete and remove entries appear only when they apply.
@Composable
private fun CompareMenuDropdown(
    open: MutableState<Boolean>,
    onDismiss: () -> Unit,
    comparison: Comparison?,
    onPick: (Comparison?) -> Unit,
    pickingStart: MutableState<Boolean>,
    pickingAthlete: MutableState<Boolean>,
    athletes: List<CompareAthleteOption>,
) {
    // Items close the menu before acting, so a second step opens over a closed menu.
    DropdownMenu(expanded = open.value, onDismissRequest = onDismiss) {
        compareMenuItem(open, stringResource(Res.string.chart_compare_previous)) {
            onPick(Comparison.PreviousPeriod)
        }
        compareMenuItem(open, stringResource(Res.string.chart_compare_last_year)) {
            onPick(Comparison.LastYear)
        }
        // Only opens the date picker; the comparison changes once a date is confirmed.
        compareMenuItem(open, stringResource(Res.string.chart_compare_from)) {
            setPickingStart(pickingStart, true)
        }
        // Offered only when there are athletes to pick from.
        if (athletes.isNotEmpty()) {
            HorizontalDivider()
            compareMenuItem(open, stringResource(Res.string.chart_compare_athlete)) {
                setPickingAthlete(pickingAthlete, true)
            }
        }
        // Removal is offered only while a comparison is active, and reports null to onPick.
        if (comparison != null) {
            HorizontalDivider()
            compareMenuItem(open, stringResource(Res.string.chart_compare_remove)) {
                onPick(null)
            }
        }
    }
}

// Menu entry that closes the menu before running its action.
@Composable
private fun compareMenuItem(open: MutableState<Boolean>, text: String, onClick: () -> Unit) {
    // A minimum height of 48dp keeps each entry an adequate touch target.
    DropdownMenuItem(
        text = { CompareMenuItemText(text) },
        onClick = { compareMenuItemClick(onClick, open) },
        modifier = Modifier.heightIn(min = 48.dp),
    )
}

/** Text of a compare menu item. */
@Composable
private fun CompareMenuItemText(text: String) {
    Text(text)
}

/** Closes the compare menu, then runs the item's action. */
private fun compareMenuItemClick(onClick: () -> Unit, open: MutableState<Boolean>) {
    open.value = false
    onClick()
}

// Opens or closes the start-date picker.
private fun setPickingStart(pickingStart: MutableState<Boolean>, picking: Boolean) {
    // Closing via this flag removes the date dialog on the next recomposition.
    pickingStart.value = picking
}

// Opens or closes the athlete picker.
private fun setPickingAthlete(pickingAthlete: MutableState<Boolean>, picking: Boolean) {
    pickingAthlete.value = picking
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CompareDatePickerDialog(
    state: DatePickerState,
    onConfirm: (Comparison?) -> Unit,
    pickingStart: MutableState<Boolean>,
) {
    // Dismissing or cancelling only closes the dialog; confirming reports a From comparison at the
    // picked UTC date, then closes.
    DatePickerDialog(
        onDismissRequest = { setPickingStart(pickingStart, false) },
        confirmButton = {
            TextButton(
                enabled = state.selectedDateMillis != null,
                onClick = {
                    state.selectedDateMillis?.let { onConfirm(Comparison.From(utcDate(it))) }
                    setPickingStart(pickingStart, false)
                },
                content = { Text(stringResource(Res.string.confirm)) },
            )
        },
        dismissButton = {
            TextButton(
                onClick = { setPickingStart(pickingStart, false) },
                content = { Text(stringResource(Res.string.cancel)) },
            )
        },
    ) {
        // The title reuses the menu entry's string so the dialog reads as that entry's second
        // step.
        DatePicker(
            state = state,
            title = {
                Text(
                    stringResource(Res.string.chart_compare_from),
                    modifier = Modifier.padding(start = 24.dp, top = 16.dp, end = 12.dp),
                )
            },
        )
    }
}

// Closes the athlete picker and compares with the chosen athlete.
private fun pickAthlete(
    onPick: (Comparison?) -> Unit,
    pickingAthlete: MutableState<Boolean>,
    match: CompareAthleteOption,
) {
    // The picker is closed first, then the choice is reported with the athlete's id and name.
    setPickingAthlete(pickingAthlete, false)
    onPick(Comparison.Athlete(match.id, match.name))
}

// Compare-with-another-athlete picker.
@Composable
private fun AthletePicker(
    athletes: List<CompareAthleteOption>,
    onPick: (CompareAthleteOption) -> Unit,
    onDismiss: () -> Unit,
) {
    // Plain remember, so the query starts empty each time the picker is shown.
    var query by remember { mutableStateOf("") }
    // Recomputed only when the athletes or query change; the query is trimmed and matched as a
    // case-insensitive substring of the name, and a blank query keeps every athlete.
    val filtered = remember(athletes, query) {
        val needle = query.trim()
        if (needle.isEmpty()) {
            athletes
        } else {
            athletes.filter { it.name.contains(needle, ignoreCase = true) }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.chart_compare_other_athlete)) },
        text = {
            Column {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text(stringResource(Res.string.search)) },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                // An empty filter result shows a notice instead of an empty list.
                if (filtered.isEmpty()) {
                    Text(
                        stringResource(Res.string.chart_compare_empty_pick),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // The fixed height gives the lazy list a bounded size inside the dialog's
                    // column.
                    LazyColumn(modifier = Modifier.height(320.dp)) {
                        // Items are keyed by id, so ids must be unique, as lazy list keys are;
                        // tapping a row reports that option.
                        items(filtered, key = { it.id }) { option ->
                            Text(
                                option.name,
                                style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onPick(option) }
                                    .padding(vertical = 12.dp),
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss, content = { Text(stringResource(Res.string.cancel)) })
        },
    )
}
