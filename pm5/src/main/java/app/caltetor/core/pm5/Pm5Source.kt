package app.caltetor.core.pm5

/** Source workout data a PM5 program is built from. */
public data class Pm5Source(
    val sportType: String?,
    val machine: String? = null,
    /** Interval stages; empty for a single steady piece. */
    val steps: List<Pm5Step> = emptyList(),
    val durationSeconds: Int? = null,
    val distanceMeters: Int? = null,
    val dragFactor: Int? = null,
    val strokeRateMin: Int? = null,
    val strokeRateMax: Int? = null,
    /** 500m split in seconds. */
    val splitSeconds: Double? = null,
)
