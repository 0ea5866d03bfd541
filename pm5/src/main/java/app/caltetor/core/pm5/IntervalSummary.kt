package app.caltetor.core.pm5

/**
 * One interval's record, banked when it ends. Only the heart rate may be missing (null);
 * every other field is always present.
 */
data class IntervalSummary(
    /** 0-based interval number within the programme. */
    val index: Int,
    /** Seconds into the whole row when this interval started. */
    val startOffsetSeconds: Double,
    /** Moving time this interval. */
    val elapsedSeconds: Double,
    /** Meters rowed this interval. */
    val distanceMeters: Double,
    /** Interval-average pace, in seconds. */
    val averagePaceSeconds: Double,
    val averageWatts: Int,
    val averageStrokeRate: Int,
    /** Interval-average heart rate; null without a heart-rate source. */
    val averageHeartRate: Int?,
    /** Calories burned this interval. */
    val calories: Int,
    /** The known rest this interval carries before the next, in whole seconds. */
    val restSeconds: Int,
    val restDistanceMeters: Double,
)
