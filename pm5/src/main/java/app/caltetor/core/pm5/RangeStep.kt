package app.caltetor.core.pm5

/** Where the marker sits relative to the band: on it, just outside it, or far out. */
enum class RangeStep {
    /**
     * Declared closest to farthest; reordering changes ordinal and compareTo results.
     */
    IN_RANGE,
    NEAR,
    FAR,
}
