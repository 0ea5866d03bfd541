package app.caltetor.core.pm5

/**
 * A min..max target for one metric: judging the live value, and placing it on
 * the interval's visual range bar.
 */
data class TargetRange(
    val kind: TargetKind,
    /** null = open-ended. */
    val min: Double?,
    val max: Double?,
) {
    /** Which side of the band a value sits on, or null with no reading yet. */
    fun verdict(value: Double?): Verdict? {
        if (value == null) return null
        // Pace runs the other way: the number counts down as the boat speeds up.
        val under: Boolean
        val over: Boolean
        if (kind == TargetKind.PACE) {
            // A pace above max is slower than wanted, so it counts as under.
            under = max != null && value > max
            over = min != null && value < min
        } else {
            under = min != null && value < min
            over = max != null && value > max
        }
        return when {
            under -> Verdict.UNDER
            over -> Verdict.OVER
            else -> Verdict.HIT
        }
    }

    /** Where this range and a value sit on the interval's bar. */
    fun bar(value: Double?): RangeBar {
        // The lane is the band plus one band width each side.
        val span =
            if (min != null && max != null && max > min) max - min else 2 * kind.tolerance
        // At least one bound must be set; both null throws here.
        val lo = min ?: (max!! - span)
        val hi = max ?: (min!! + span)
        val laneLow = lo - span
        val laneHigh = hi + span
        val width = laneHigh - laneLow

        // Maps the lane onto 0 to 1 with higher meaning more effort, so pace is flipped. Lane 90
        // to 120 puts a value of 105 at 0.5.
        fun effort(v: Double) =
            if (kind == TargetKind.PACE) (laneHigh - v) / width else (v - laneLow) / width
        val bandStart =
            if (kind == TargetKind.PACE) {
                // An open side runs the band out to that end of the bar.
                if (max == null) 0.0 else effort(hi)
            } else {
                if (min == null) 0.0 else effort(lo)
            }
        val bandEnd =
            if (kind == TargetKind.PACE) {
                if (min == null) 1.0 else effort(lo)
            } else {
                if (max == null) 1.0 else effort(hi)
            }
        if (value == null) {
            return RangeBar(bandStart, bandEnd, null, false, null, null)
        }

        val raw = effort(value)
        val verdict = verdict(value)
        // Values beyond the lane are pinned to its ends.
        val off = raw < 0.0 || raw > 1.0
        val step =
            when {
                // Outside the band but inside the lane counts as near; beyond the lane counts as
                // far.
                verdict == Verdict.HIT -> RangeStep.IN_RANGE
                off -> RangeStep.FAR
                else -> RangeStep.NEAR
            }
        return RangeBar(bandStart, bandEnd, raw.coerceIn(0.0, 1.0), off, verdict, step)
    }

    companion object {
        /**
         * A target as a range: a lone value (or equal min and max) means
         * "within [kind]'s tolerance of this". Nothing set gives null.
         */
        fun of(kind: TargetKind, single: Double?, min: Double? = null, max: Double? = null): TargetRange? =
            when {
                // Equal bounds become the lone value plus or minus the tolerance.
                min != null && max != null && min == max -> of(kind, min)
                // Reversed bounds are swapped, so 120 and 100 give 100 to 120.
                min != null && max != null -> TargetRange(kind, min.coerceAtMost(max), min.coerceAtLeast(max))
                min != null || max != null -> TargetRange(kind, min, max)
                // A lone value is used only when no bound is set.
                single != null ->
                    TargetRange(kind, single - kind.tolerance, single + kind.tolerance)
                else -> null
            }

        /** The interval's targets by metric, as parsed. */
        fun forInterval(i: Pm5Interval): Map<TargetKind, TargetRange> = buildMap {
            of(TargetKind.PACE, i.paceSeconds, i.paceMin, i.paceMax)?.let {
                put(TargetKind.PACE, it)
            }
            // Rate targets come only from bounds.
            of(TargetKind.RATE, null, i.strokeRateMin?.toDouble(), i.strokeRateMax?.toDouble())
                ?.let { put(TargetKind.RATE, it) }
            of(TargetKind.WATTS, i.watts, i.wattsMin, i.wattsMax)?.let { put(TargetKind.WATTS, it) }
            of(
                TargetKind.HEART_RATE,
                i.heartRate?.toDouble(),
                i.heartRateMin?.toDouble(),
                i.heartRateMax?.toDouble(),
            )?.let { put(TargetKind.HEART_RATE, it) }
        }
    }
}
