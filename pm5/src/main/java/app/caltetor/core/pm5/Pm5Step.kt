package app.caltetor.core.pm5

/** One workout block: a leaf effort, or a block that repeats [repeat] times
 *  over its nested [steps] (a repeat group). */
public data class Pm5Step(
    val type: String,
    /** `"open"` unless a duration kind is given. */
    val durationType: String = "open",
    val durationSeconds: Int? = null,
    val durationMeters: Int? = null,
    val durationCalories: Int? = null,
    val targetType: String? = null,
    val targetValue: Double? = null,
    val targetValueTo: Double? = null,
    val secondaryTargetType: String? = null,
    val secondaryTargetValue: Double? = null,
    /** Stroke-rate floor/ceiling (spm). */
    val strokeRateMin: Int? = null,
    val strokeRateMax: Int? = null,
    /** Repeat count of a group; `0` by default. */
    val repeat: Int = 0,
    /** A nested group's children. Empty for a leaf block. */
    val steps: List<Pm5Step> = emptyList(),
)
