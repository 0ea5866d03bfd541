package app.caltetor.core.pm5

/**
 * The progress clock: a ring that counts the *current interval/target* down to zero,
 * over which sits the unit-aware number. A distance interval shows meters remaining
 * ticking to 0 m; a time interval shows seconds remaining; Just Row / no target shows
 * time elapsed with an empty ring. Known rest runs the same clock over the rest
 * between reps.
 *
 * This is a pure function of the live row data and the on-device program run — not raw
 * PM5 telemetry — so it is unit-testable off-device: with no program, or no interval at
 * [LiveState.intervalIndex], it falls back to elapsed time and draws no target ring.
 */
data class IntervalClock(
    /** True when counting down to a target (an interval lap or a known rest). */
    val countsDown: Boolean,
    val unit: Pm5Unit,
    /** Meters or seconds remaining when counting down; seconds elapsed otherwise. */
    val value: Double,
    /** Ring fill 0..1 (1 = just started, 0 = target reached / 0 remaining), or null
     *  when there is no target ring to draw. */
    val fractionLeft: Double?,
    val resting: Boolean,
) {
    companion object {
        fun of(program: Pm5Program?, live: LiveState): IntervalClock {
            // Known rest: count the rest down to the next interval when its length is known.
            if (live.resting) return rest(program, live)
            // A Just Row program is treated as having no intervals, even if it lists some.
            val intervals = program
                ?.takeIf { it.workoutType != WorkoutType.JUST_ROW }
                ?.intervals
            val current = intervals?.getOrNull(live.intervalIndex)
            if (current != null) {
                val done = when (current.unit) {
                    Pm5Unit.TIME -> live.intervalElapsedSeconds
                    Pm5Unit.DISTANCE -> live.intervalDistanceMeters
                    // With no calorie reading, nothing counts as done, so the ring stays full.
                    Pm5Unit.CALORIES -> (live.calories ?: 0).toDouble()
                }
                // Overshooting the target clamps to 0 rather than going negative. For example, a
                // 500 m interval with 512 m rowed shows 0 m.
                val remaining = (current.value - done).coerceAtLeast(0.0)
                return IntervalClock(
                    countsDown = true,
                    unit = current.unit,
                    value = remaining,
                    fractionLeft = fraction(remaining, current.value.toDouble()),
                    resting = false,
                )
            }
            // Freeform (Just Row) or a row with no matching interval: elapsed time,
            // no target ring — never a fake countdown.
            return IntervalClock(false, Pm5Unit.TIME, live.elapsedSeconds, null, false)
        }

        private fun rest(program: Pm5Program?, live: LiveState): IntervalClock {
            // A null restOfIndex becomes -1, which getOrNull turns into no target. An open rest
            // also yields no target, so the clock counts rest time up.
            val restTarget = program?.intervals
                ?.getOrNull(live.restOfIndex ?: -1)
                ?.takeIf { !it.restOpen }
                ?.restSeconds
                ?.toDouble()
            val remaining = live.restSecondsLeft
            // A countdown needs both a positive rest length and a known time left. Otherwise the
            // clock shows rest elapsed, or 0 when that is unknown.
            return if (restTarget != null && restTarget > 0 && remaining != null) {
                IntervalClock(true, Pm5Unit.TIME, remaining, fraction(remaining, restTarget), true)
            } else {
                IntervalClock(false, Pm5Unit.TIME, live.restElapsedSeconds ?: 0.0, null, true)
            }
        }

        /**
         * A zero or negative target gives null, so no ring is drawn. For example, 120 remaining of
         * 500 gives 0.24.
         */
        private fun fraction(remaining: Double, target: Double): Double? =
            if (target > 0) (remaining / target).coerceIn(0.0, 1.0) else null
    }
}
