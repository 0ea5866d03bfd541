package app.caltetor.core.design

/** Loading state of chart data: in progress, ready with data, or failed. */
private sealed interface Load {
    data object Loading : Load
    /**
     * Only Ready carries data; Failed holds no error details.
     */
    data class Ready(val data: ChartData) : Load
    data object Failed : Load
}
