package app.caltetor.core.design

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.chart_compare_no_values
import app.caltetor.core.design.resources.chart_no_values
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.resources.stringResource

@Composable
private fun FullScreenCompareChartContent(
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
    otherState: MutableState<Load>,
    padding: PaddingValues,
) {
    // Writes through these delegates go to the caller's state holders.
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
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (range in ChartRange.entries) {
                FilterChip(
                    selected = range == selected,
                    onClick = {
                        selected = range
                        crosshair = null
                    },
                    label = { Text(range.name) },
                )
            }
        }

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
                        onClick = { metricKey = choice.key },
                        label = { Text(choice.key) },
                    )
                }
            }
        }

        // The delegated load is copied to a local so the Ready branch can smart-cast it and read
        // data.
        when (val loaded = load) {
            Load.Loading -> {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            Load.Failed -> {
                Failed(onRetry = { retry++ })
            }

            is Load.Ready -> {
                // A stable local is needed for the smart cast to Comparison.Athlete used for
                // c.name below.
                val c = comparison
                /* When comparing, only the picked metric is drawn. */
                val drawn = if (c != null) metrics.filter { it.key == metricKey } else metrics
                // This is null while the compare series is loading or has failed.
                val athlete = (other as? Load.Ready)?.data
                // Against another athlete the own series is labelled by name, falling back to the
                // title; otherwise it is labelled by its period.
                val soloName = if (c is Comparison.Athlete) subjectName ?: title else period(subjectName, today, window)
                val names =
                    SeriesNames(
                        mine = soloName,
                        theirs =
                            when {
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
                Legend(drawn, names)

                /* The compare series failed or holds nothing: say so above the chart. */
                when {
                    // Both failure paths bump the same retry counter.
                    other == Load.Failed -> Failed(onRetry = { retry++ })
                    // When theirs is null, the title stands in for the name.
                    athlete != null && athlete.isEmpty() -> Message(stringResource(Res.string.chart_compare_no_values, names.theirs ?: title))
                }

                // The empty message shows only when both series are empty, so an empty primary
                // still plots a compare series that has values.
                if (loaded.data.isEmpty() && (athlete == null || athlete.isEmpty())) {
                    Message(stringResource(Res.string.chart_no_values))
                } else {
                    val rows =
                        drawn.associate { metric ->
                            metric.key to
                                alignByDay(
                                    window,
                                    loaded.data.series[metric.key].orEmpty(),
                                    otherWindow,
                                    athlete?.series?.get(metric.key).orEmpty(),
                                )
                        }
                    Readout(crosshair, rows, drawn, names, format)
                    PlotArea(
                        window,
                        rows,
                        drawn,
                        /* The primary data goes along only without a comparison. */
                        if (c == null) loaded.data else null,
                        zeroLine,
                        crosshair,
                        { crosshair = it },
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
