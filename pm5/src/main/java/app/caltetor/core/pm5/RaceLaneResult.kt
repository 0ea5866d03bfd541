package app.caltetor.core.pm5

/**
 * Result of a rowed lane: the time/distance summary plus the raw workout log bytes.
 *
 * Distance is in meters.
 */
data class RaceLaneResult(
    val machine: String,
    val workoutType: Int,
    val timeMs: Long,
    val distanceMeters: Double,
    val calories: Int,
    val strokeRate: Int,
    val splits: List<RaceSplit>,
    val workoutHash: String?,
    val falseStart: Boolean,
    val abandoned: Boolean,
    val countdownStart: Boolean,
    /** Raw workout log bytes; empty when none were read. */
    val logBytes: ByteArray = ByteArray(0),
    /** Per-leg results for a multi-interval workout. Empty by default. */
    val legs: List<RaceLegResult> = emptyList(),
)
