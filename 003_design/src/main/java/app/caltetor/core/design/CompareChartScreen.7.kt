package app.caltetor.core.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.resources.stringResource

// Top bar of the full-screen compare chart: title, close icon and the comparison menu.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun compareTopBar(
    title: String,
    subjectName: String,
    onClose: () -> Unit,
    athletes: List<CompareAthleteOption>,
    today: LocalDate,
    comparisonState: MutableState<Comparison>,
    crosshairState: MutableState<Int?>,
) {
    TopAppBar(
        title = { topBarTitle(title, subjectName) },
        navigationIcon = { closeIcon(onClose) },
        actions = { topBarActions(athletes, today, comparisonState, crosshairState) },
    )
}

@Composable
private fun RowScope.topBarActions(
    athletes: List<CompareAthleteOption>,
    today: LocalDate,
    comparisonState: MutableState<Comparison>,
    crosshairState: MutableState<Int?>,
) {
    // Reading the state here makes this scope recompose whenever the comparison changes.
    val comparison = comparisonState.value
    // Remembered without keys, so CompareMenu gets the same lambda on every recomposition. Picking
    // a comparison also clears the crosshair, as picking a range does.
    val onPick = remember {
        { next: Comparison ->
            comparisonState.value = next; crosshairState.value = null
        }
    }
    CompareMenu(comparison, athletes, today, onPick)
}

// Picking a range also clears the crosshair.
private fun selectRange(r: ChartRange, rangeState: MutableState<ChartRange>, crosshairState: MutableState<Int?>) {
    rangeState.value = r
    crosshairState.value = null
}

@Composable
private fun ChartRange.rangeLabel() {
    Text(stringResource(rangeName(this)))
}

private fun selectMetric(m: ChartMetric, metricKeyState: MutableState<String>) {
    // Only the metric's key is stored, so the state holds a String rather than the ChartMetric.
    metricKeyState.value = m.key
}

@Composable
private fun ChartMetric.metricLabel() {
    Text(label)
}

private fun moveCrosshair(crosshairState: MutableState<Int?>, index: Int) {
    // A null index means no crosshair is shown; picking a range or comparison resets it to null.
    crosshairState.value = index
}

@Composable
private fun closeIcon(onClose: () -> Unit) {
    IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
}
