package app.caltetor.core.pm5

/** The four targetable metrics, each with its own "a hair off" tolerance. */
enum class TargetKind(val tolerance: Double) {
    /**
     * Half-width of a band built from a lone value, in the metric's units.
     */
    PACE(1.0),
    RATE(1.0),
    WATTS(5.0),
    HEART_RATE(3.0),
}
