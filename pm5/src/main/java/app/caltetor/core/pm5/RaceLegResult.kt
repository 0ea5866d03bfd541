package app.caltetor.core.pm5

/**
 * One interval leg of a multi-interval workout. [startOffsetMs] is the leg's start offset in
 * milliseconds. [serial] and [firmware] identify the PM5 the leg was rowed on; empty when not read.
 */
data class RaceLegResult(
    val legIndex: Int,
    val machine: String,
    val timeMs: Long,
    val distanceMeters: Double,
    val calories: Int,
    val strokeRate: Int,
    val startOffsetMs: Long = 0L,
    val workoutHash: String? = null,
    val serial: String = "",
    val firmware: String = "",
)
