package app.caltetor.core.design

import androidx.compose.runtime.State

// Loader used by `FullScreenCompareChart`: resolves the comparison
// (Athlete → its id, everything else → null) and invokes the current
// loader for the given `otherWindow`.
internal suspend fun fullScreenOtherLoad(
    comparison: Comparison,
    otherWindow: DayWindow,
    currentLoad: State<suspend (String?, DayWindow) -> ChartData>,
): ChartData {
    // Only Comparison.Athlete yields an id; every other comparison loads with null, like the
    // initial load.
    val athleteId = (comparison as? Comparison.Athlete)?.id
    return currentLoad.value(athleteId, otherWindow)
}
