package app.caltetor.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

@Composable
private fun AthletePicker(
    athletes: List<CompareAthleteOption>,
    onDismiss: () -> Unit,
    onPick: (CompareAthleteOption) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // A blank query lists every athlete. Otherwise the trimmed query is matched anywhere in the
    // name, ignoring case.
    val shown = athletes.filter { query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Compare with an athlete") },
        text = {
            Column {
                TextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = { Text("Search by name…") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, capitalization = KeyboardCapitalization.None),
                    modifier = Modifier.fillMaxWidth(),
                )
                if (shown.isEmpty()) {
                    Text("No athletes found.", Modifier.padding(vertical = 12.dp))
                } else {
                    // The list height is capped so a long roster scrolls inside the dialog instead
                    // of growing it.
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        items(shown) { athlete ->
                            Text(
                                athlete.name,
                                modifier = Modifier.fillMaxWidth().clickable { onPick(athlete) }.padding(vertical = 10.dp, horizontal = 4.dp),
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

@Composable
private fun FullScreenCompareChart(
    title: String,
    subject: CompareSubject,
    loadChart: suspend (String, DayWindow) -> ChartData,
    onDone: () -> Unit,
) {
    // Taken once per composition, so the windows do not roll over if the screen stays open past
    // midnight.
    val today = remember { Clock.System.todayIn(TimeZone.currentSystemDefault()) }
    // Range, comparison, crosshair and retry reset when the subject changes. metricKey and the
    // load states are not keyed, so they carry over.
    var range by remember(subject) { mutableStateOf(ChartRange.MONTH) }
    var comparison by remember(subject) { mutableStateOf(Comparison.NONE) }
    var metricKey by remember { mutableStateOf(null as String?) }
    // Crosshair is a position in the current window, so it is cleared whenever the range or
    // comparison changes.
    var crosshair by remember(subject) { mutableStateOf(null as Int?) }
    var retry by remember(subject) { mutableIntStateOf(0) }
    var primary by remember { mutableStateOf<Load>(Load.Loading) }
    var other by remember { mutableStateOf<Load>(Load.Loading) }
    val subjectId = when (subject) {
        is CompareSubject.OutputSubject -> subject.output.athleteId
        is CompareSubject.OtherSubject -> subject.athleteId
    }
    // Only an athlete subject has a name. It is appended to titles and dropped by listOfNotNull
    // otherwise, so the header reads "title · name" or just "title".
    val subjectName = when (subject) {
        is CompareSubject.OtherSubject -> subject.athleteName
        else -> null
    }
    // Reading the latest loadChart through this state lets a new lambda be used without restarting
    // the effect, since the lambda is not one of its keys.
    val currentLoad by rememberUpdatedState(loadChart)
    // Any change to these keys cancels the running load and starts a new one. Bumping retry forces
    // a reload with otherwise unchanged inputs, and a metric change also reloads.
    LaunchedEffect(range, comparison, metricKey, subjectId, subjectName, retry) {
        primary = Load.Loading
        other = Load.Loading
        // A failure in either load marks both primary and comparison as Error, even if the primary
        // data had already arrived.
        runCatching {
            val window = dayWindowFor(range, today)
            val primaryData = currentLoad(subjectId, window)
            // A blank comparison id, or one equal to the subject, means only the subject is
            // loaded.
            val compareTargetId = comparison.compareSubjectId?.takeIf { it.isNotBlank() && it != subjectId }
            val comparisonData = if (compareTargetId != null && compareTargetId != subjectId) {
                currentLoad(compareTargetId, window)
            } else null
            primaryData to comparisonData
        }.onSuccess { (primaryData, comparisonData) ->
            primary = Load.Ready(primaryData)
            // With no comparison target, other stays Loading rather than Ready, so bucketText
            // falls back to "—".
            other = comparisonData?.let { Load.Ready(it) } ?: Load.Loading
        }.onFailure {
            primary = Load.Error
            other = Load.Error
        }
    }
    val otherData = (other as? Load.Ready)?.data
    // The top-label value comes from the comparison data, not the primary chart.
    val bucketText = otherData?.let { formatValue(it, metricKey) } ?: "—"
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Box(Modifier.fillMaxWidth().padding(12.dp).clipToBounds()) {
            BackButton(
                title = { Text(listOfNotNull(title, subjectName).joinToString(" · "), maxLines = 1) },
                onBack = onDone,
            )
        }
        ChartSurface(
            modifier = Modifier.fillMaxWidth().weight(1f),
            load = primary,
            range = range,
            onRangeChange = { nextRange ->
                range = nextRange
                crosshair = null
            },
            topLabel = {
                // Subject name (if any) followed by the window's date range.
                fun period(today: LocalDate, w: DayWindow): String =
                    listOfNotNull(subjectName, rangeLabel(w.start, w.end, today)).joinToString(" · ")
                TopLabel(title = title, period = period(today, dayWindowFor(range, today)), value = bucketText)
            },
            comparison = comparison,
            onComparisonChange = {
                comparison = it
                crosshair = null
            },
            compareLabel = "Other",
            compareAvailable = true,
            metricOptions = metricOptionsFor(otherData),
            selectedMetricKey = metricKey,
            onMetricKeyChange = { metricKey = it },
            crosshair = crosshair,
            onCrosshairChange = { crosshair = it },
            chartType = ChartType.SPLINE,
            onChartTypeChange = { },
            onRetry = { retry++ },
            canPickCustom = false,
            customStart = null,
            customEnd = null,
            onCustomRange = { _, _ -> },
        )
    }
}

@Composable
fun CompareMenu(
    activityRoots: List<Output>,
    currentActivity: Output,
    initialPrevious: Output?,
    activityLabels: (Output) -> ActivityLabels,
    load: suspend (String, DayWindow) -> ChartData,
) {
    // Keyed on the slug, so the menu closes when the activity changes. Being saveable, it survives
    // configuration changes.
    var open by rememberSaveable(currentActivity.slug) { mutableStateOf(false) }
    var pickingStart by rememberSaveable { mutableStateOf(false) }
    var pickingAthlete by rememberSaveable { mutableStateOf(false) }

    // While either picker flag is set, the chart replaces the menu entirely, and the early return
    // skips drawing the button.
    if (pickingStart || pickingAthlete) {
        // The flag that was set chooses whether the chart opens comparing with an athlete or with
        // a previous activity.
        CompareChart(
            title = "Compare",
            current = CompareSubject.OutputSubject(currentActivity, activityLabels(currentActivity).cardTitle),
            initialComparison = if (pickingAthlete) Comparison.COMPARE_WITH else Comparison.PREVIOUS,
            compareAvailable = true,
            chipSurface = SurfaceMode.LIGHT,
            chipMuted = false,
            chips = listOf(
                SourceChip("Running", Comparison.NONE),
                SourceChip("Ride", Comparison.NONE),
            ),
            previousRoots = activityRoots,
            initialPrevious = initialPrevious,
            pickPreviousTitle = "Compare with an activity",
            compareWithTitle = "Compare with an athlete",
            loadChart = load,
            onDone = {
                pickingStart = false
                pickingAthlete = false
            },
        )
        return
    }

    Box(Modifier.padding(top = 6.dp)) {
        TextButton(onClick = { open = true }) { Text("Compare") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Menu entry that closes the menu before running its action.
            @Composable
            fun item(text: String, onClick: () -> Unit) {
                // The menu is closed before the action runs, so choosing an entry never leaves it
                // expanded behind the chart.
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = {
                        open = false
                        onClick()
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                )
            }
            item("Other activity") { pickingStart = true }
            item("Other athlete") { pickingAthlete = true }
        }
    }
}

// Horizontal position of day [i] spread over the canvas width; a single day sits at the left edge.
private fun DrawScope.x(days: Int, i: Int): Float =
    if (days <= 1) 0f else size.width * i / (days - 1)

// Vertical position of [v] inside [yRange], with the range's start at the bottom of the plot.
private fun y(plotH: Float, yRange: ClosedFloatingPointRange<Double>, span: Double, v: Double): Float =
    (plotH * (1 - (v - yRange.start) / span)).toFloat()
