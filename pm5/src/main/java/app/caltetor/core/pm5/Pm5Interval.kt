/*
 * Holds one interval as an immutable value: its size as a value in a Pm5Unit, an optional rest,
 * and optional pace, stroke-rate, watts and heart-rate targets, with unset targets left null.
 */
package app.caltetor.core.pm5

/**
 * Equality, hashCode and copy cover every field, including the heartRateBands map; only step,
 * kind, unit, value and restSeconds must be passed, and the rest default to null, false or an
 * empty map.
 */
data class Pm5Interval(
    val step: String?,
    val kind: String,
    val unit: Pm5Unit,
    val value: Int,
    val restSeconds: Int?,
    val restOpen: Boolean = false,
    val paceSeconds: Double? = null,
    val strokeRateMin: Int? = null,
    val strokeRateMax: Int? = null,
    val watts: Double? = null,
    val paceMin: Double? = null,
    val paceMax: Double? = null,
    val wattsMin: Double? = null,
    val wattsMax: Double? = null,
    val heartRate: Int? = null,
    val heartRateMin: Int? = null,
    val heartRateMax: Int? = null,
    val heartRateZone: Int? = null,
    val restWatts: Double? = null,
    val wattsEnd: Double? = null,
    val heartRateBands: Map<String, HeartRateBand> = emptyMap(),
)
