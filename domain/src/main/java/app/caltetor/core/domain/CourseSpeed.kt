package app.caltetor.core.domain

/**
 * The y-axis series for a lap / stroke course chart — always a *speed-like* quantity, never power.
 * Per discipline the course shows split/speed/pace depending on the sport (rowing → split,
 * cycling → km/h, running → pace).
 *
 *  - [format] / [of] turn a value at a single point into the display string / number;
 *  - [along] turns the whole columns into a same-length series for the line itself.
 */
enum class CourseSpeed {

    /** Rowing — 500 m split. */
    Split,

    /** Cycling — speed in km/h. */
    Speed,

    /** Running — pace per km. */
    Pace;

    /** Whether a lower value reads as faster (pace / split) rather than higher (speed). */
    val lowerIsFaster: Boolean get() = this != Speed

    /** The display unit, so an axis label can say it ("km/h", "/500m", "/km"). */
    val unit: String
        get() = when (this) {
            Split -> "/500m"
            Speed -> "km/h"
            Pace -> "/km"
        }

    /** [value] (a rate this family produces) as the text shown for it — split/pace through the pace
     *  formatter, speed as a one-decimal number of km/h. */
    fun format(value: Double, separator: Char = decimalSeparator()): String =
        if (this == Speed) Formats.decimal(value, 1, separator) else app.caltetor.core.domain.Pace.format(value)

    /** The value for a point: the reported split or pace where there is one, else derived from a
     *  positive speed in m/s; null when neither is available. */
    fun of(split500S: Double?, paceSPerKm: Double?, speedMs: Double?): Double? =
        when (this) {
            // A reported split wins whenever it is non-null, even zero; only a missing one is
            // derived, e.g. 4 m/s → 500 / 4 = 125 s.
            Split -> split500S ?: speedMs?.takeIf { it > 0.0 }?.let { 500 / it }
            // m/s × 3.6 = km/h, e.g. 5 m/s → 18 km/h.
            Speed -> speedMs?.takeIf { it > 0.0 }?.let { it * 3.6 }
            // e.g. 3.2 m/s → 1000 / 3.2 = 312.5 s per km.
            Pace -> paceSPerKm ?: speedMs?.takeIf { it > 0.0 }?.let { 1000 / it }
        }

    /**
     * The series along the samples — same length as the input column, so the tap index and the curve
     * correspond. A sample without a usable value takes the last positive value before it; leading
     * ones take the first positive value. Returns an empty list when no sample has a positive value.
     * [split500S] may be empty; the split then falls back to the speed column.
     */
    fun along(
        split500S: List<Double>,
        speedMs: List<Double>,
    ): List<Double> {
        val raw: List<Double> = when (this) {
            // Rowing: the per-stroke split where there is one, dropping zero and implausibly slow
            // values; otherwise derived from the moving speed.
            Split -> if (split500S.isNotEmpty()) {
                // The 625 s ceiling equals 500 / MOVING, so reported and derived splits share the
                // same slowest accepted value.
                split500S.map { if (it > 0.0 && it <= 625.0) it else 0.0 }
            } else {
                speedMs.map { if (moving(it)) 500 / it else 0.0 }
            }
            // Cycling: km/h from the speed column; stopped samples become 0.
            Speed -> speedMs.map { if (moving(it)) it * 3.6 else 0.0 }
            // Running: pace from the speed column, with the same moving gate as cycling.
            Pace -> speedMs.map { if (moving(it)) 1000 / it else 0.0 }
        }

        // Leading gaps take the first positive value, later ones the last: [0, 0, 120, 0, 118] →
        // [120, 120, 120, 120, 118].
        val first = raw.firstOrNull { it > 0.0 } ?: return emptyList()
        var last = first
        return raw.map { v ->
            if (v > 0.0) last = v
            last
        }
    }

    companion object {

        /** The family a discipline reads in: rowing → split, cycling → speed, anything else → pace. */
        fun forSport(sport: String?): CourseSpeed =
            when {
                // Rowing is tested before cycling, so a sport matching both reads as a split.
                app.caltetor.core.domain.Pace.isRowing(sport) -> Split
                app.caltetor.core.domain.Pace.isCycling(sport) -> Speed
                else -> Pace
            }

        /** Speed in m/s at or above which a sample counts as moving. */
        private const val MOVING = 0.8
        /**
         * Inclusive: exactly 0.8 m/s counts as moving.
         */
        private fun moving(v: Double): Boolean = v >= MOVING
    }
}
