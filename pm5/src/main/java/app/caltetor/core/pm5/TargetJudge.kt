package app.caltetor.core.pm5

/**
 * Stroke-smoothed judging of live readings against an interval's [TargetRange]s.
 * Each metric keeps a running average, fed once per stroke and cleared at every
 * new interval.
 */
class TargetJudge {
    private val averages = TargetKind.entries.associateWith { StrokeAverage() }
    private var stroke: Int? = null // last stroke already averaged
    private var interval = -1
    private var judged: Map<TargetKind, RangeBar> = emptyMap()

    /** Judge one reading; [program] is the workout targets come from. */
    fun accept(live: LiveState, program: Pm5Program?): Map<TargetKind, RangeBar> {
        // A changed interval index clears every average, so one interval's strokes never sway the
        // next interval's verdicts.
        if (live.intervalIndex != interval) {
            // A new interval starts its averages afresh.
            interval = live.intervalIndex
            averages.values.forEach { it.clear() }
            // Forgetting the stroke lets the first reading of a new interval be averaged even if
            // its stroke count matches the last one seen.
            stroke = null
        }
        val ranges =
            program?.intervals?.getOrNull(live.intervalIndex)?.let { TargetRange.forInterval(it) }
                ?: emptyMap()
        // Readings without a stroke count feed nothing, and repeat readings within one stroke add
        // only once.
        live.strokeCount?.let { count ->
            if (stroke != count) {
                stroke = count
                averages.getValue(TargetKind.PACE).add(live.paceSeconds)
                averages.getValue(TargetKind.RATE).add(live.strokeRate?.toDouble())
                averages.getValue(TargetKind.WATTS).add(live.watts?.toDouble())
                averages.getValue(TargetKind.HEART_RATE).add(live.heartRate?.toDouble())
            }
        }
        // A metric appears only if the interval targets it and its average has a value.
        judged =
            ranges.mapNotNull { (kind, range) ->
                val avg = averages.getValue(kind).average() ?: return@mapNotNull null
                kind to range.bar(avg)
            }.toMap()
        return judged
    }

    /**
     * Returns the last result of accept without judging again.
     */
    fun current(): Map<TargetKind, RangeBar> = judged

    companion object {
        /** String ids for metrics, verdicts and steps (`"watts"`, `"hit"`, …). */
        fun metric(kind: TargetKind): String = when (kind) {
            TargetKind.PACE -> "pace"
            TargetKind.RATE -> "rate"
            TargetKind.WATTS -> "watts"
            TargetKind.HEART_RATE -> "heart_rate"
        }

        fun verdict(v: Verdict): String = when (v) {
            Verdict.HIT -> "hit"
            Verdict.UNDER -> "under"
            Verdict.OVER -> "over"
        }

        fun step(s: RangeStep): String = when (s) {
            RangeStep.IN_RANGE -> "in_range"
            RangeStep.NEAR -> "near"
            RangeStep.FAR -> "far"
        }
    }
}
