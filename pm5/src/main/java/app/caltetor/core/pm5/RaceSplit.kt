package app.caltetor.core.pm5

/**
 * Domain model for a single race split.
 *
 * @param index          0-based position in the splits list.
 * @param timeMs         Reported split time in milliseconds.
 * @param distanceMeters Reported split distance in meters.
 * @param calories       Caloric increment for this split (may be negative; not clamped).
 * @param strokes        Stroke count for this split.
 * @param restSeconds    Rest time after this split.
 * @param strokeRate     Last observed stroke rate in SPM at the time the split arrived.
 * @param legIndex       Leg segment this split completes; 0 by default.
 */
data class RaceSplit(
    val index: Int,
    val timeMs: Long,
    val distanceMeters: Double,
    val calories: Int,
    val strokes: Int,
    val restSeconds: Int,
    val strokeRate: Int,
    val legIndex: Int = 0,
)
