package app.caltetor.core.design

import androidx.compose.runtime.State

// Loader used by `FullScreenCompareChart`: invokes the current loader
// with a null id for the given window.
internal suspend fun fullScreenInitialLoad(
    currentLoad: State<suspend (String?, DayWindow) -> ChartData>,
    w: DayWindow,
): ChartData = currentLoad.value(null, w)
