package app.caltetor.core.pm5

/**
 * Collects race splits from the last-split time and distance values.
 *
 * A new [RaceSplit] is recorded whenever the reported pair is non-zero and
 * differs from the previously accepted pair.
 */
class RaceSplitTracker {

    /**
     * Null until the first accepted split, so any first non-zero pair is recorded.
     */
    private var lastTimeMs: Long? = null
    private var lastDistance: Long? = null
    private val _splits = mutableListOf<RaceSplit>()

    /** The splits recorded so far, in order. */
    val splits: List<RaceSplit>
        get() = _splits

    /**
     * Processes one status update.
     *
     * @param lastSplitMs     Time of the last completed split in milliseconds.
     * @param lastSplitMeters Distance of the last completed split in meters.
     * @param strokeRate      Current stroke rate in SPM.
     * @param calories        Total calories so far.
     * @return The new [RaceSplit], or null when nothing changed.
     */
    fun accept(
        lastSplitMs: Long?,
        lastSplitMeters: Long?,
        strokeRate: Int,
        calories: Int,
    ): RaceSplit? {
        if (lastSplitMs == null || lastSplitMeters == null) return null
        // Both zero means no split yet; one zero alone still counts.
        if (lastSplitMs == 0L && lastSplitMeters == 0L) return null
        // Same split as last time: nothing new.
        if (lastSplitMs == lastTimeMs && lastSplitMeters == lastDistance) return null

        // Stored before adding, so later repeats of this pair return null.
        lastTimeMs = lastSplitMs
        lastDistance = lastSplitMeters

        // Example: total 30, earlier splits 12 and 10, gives 8; a falling total goes negative.
        val split = RaceSplit(
            index = _splits.size,
            timeMs = lastSplitMs,
            distanceMeters = lastSplitMeters.toDouble(),
            // Calories for this split = total minus what earlier splits already hold.
            calories = calories - _splits.sumOf { it.calories },
            strokes = 0,
            restSeconds = 0,
            strokeRate = strokeRate,
        )
        _splits.add(split)
        return split
    }
}
