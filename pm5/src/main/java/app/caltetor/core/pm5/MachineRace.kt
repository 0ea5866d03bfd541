/*
 * Tracks one rower's race on a machine against the phone clock. prepare sets the race spec and
 * start fixes the row instant. Before that instant, before watches distance for early movement.
 * From then on, accept turns each reading into a race-relative sample and interpolates the finish
 * once the goal is crossed. finish reports that crossing, or the last reading, as a lane result.
 */
package app.caltetor.core.pm5

import kotlin.math.roundToLong

class MachineRace(private val wholeSeconds: Boolean) {
    private var spec: Pm5Race.RaceSpec? = null

    var rowAtMs: Long? = null
        private set

    /**
     * Distance seen before the early window. Moving more than MOVED_METERS past it inside the
     * window marks a false start.
     */
    private var baseline: Double? = null
    private var startDistance: Double? = null
    private var falseStarted = false

    private var previous: Pair<Long, Double>? = null
    private var finish: Pair<Long, Double>? = null
    private var lastRate = 0
    private val rates = mutableListOf<Int>()

    fun prepare(race: Pm5Race.RaceSpec) {
        spec = race
    }

    fun start(rowAtPhoneMs: Long) {
        rowAtMs = rowAtPhoneMs
    }

    val countdownDeadlineMs: Long?
        get() = rowAtMs?.plus(COUNTDOWN_GRACE_MS)

    fun before(phoneMs: Long, distanceMeters: Double) {
        rowAtMs?.let { row ->
            if (phoneMs >= row) return
            // Readings before the window keep resetting the baseline, so only movement in the last
            // two seconds counts.
            if (phoneMs < row - EARLY_WINDOW_MS) {
                baseline = distanceMeters
                return
            }
            // If the first reading already falls inside the window, it becomes the baseline.
            val base = baseline ?: distanceMeters.also { baseline = it }
            if (distanceMeters > base + MOVED_METERS) falseStarted = true
        }
    }

    fun accept(phoneMs: Long, live: LiveState): Pm5Race.Sample? {
        val row = rowAtMs ?: return null
        if (phoneMs < row) return null

        val race = spec
        // The first accepted reading fixes zero distance, and later meters are clamped at zero.
        val begin = startDistance ?: live.distanceMeters.also { startDistance = it }
        val ms = phoneMs - row
        val meters = (live.distanceMeters - begin).coerceAtLeast(0.0)
        live.strokeRate?.takeIf { it > 0 }?.let { lastRate = it; rates += it }
        // Once found, the crossing is frozen, so later samples show finish values, not live ones.
        if (finish == null && race != null) finish = crossing(race, previous, ms to meters)
        previous = ms to meters

        val done = finish
        val shownMs = done?.first ?: ms
        val shownMeters = done?.second ?: meters
        val pace = live.paceSeconds?.let { (it * 100).toInt() } ?: 0
        // Elapsed centiseconds per 500 m: for example, 120000 ms over 400 m gives 12000*500/400 =
        // 15000.
        val strokeTime = if (shownMeters > 0) (shownMs / 10.0) * 500 / shownMeters else 0.0
        return Pm5Race.Sample(
            shownMs,
            shownMeters,
            0,
            pace,
            strokeTime.toInt(),
            lastRate,
            0.0,
            0L,
            falseStarted,
            done != null,
        )
    }

    private fun crossing(
        race: Pm5Race.RaceSpec,
        before: Pair<Long, Double>?,
        now: Pair<Long, Double>,
    ): Pair<Long, Double>? {
        val (time, meters) = now
        val (rawTime, rawMeters) = before ?: (0L to 0.0)
        return when (race.durationType) {
            "distance" -> {
                val goal = race.durationValue.toDouble()
                if (meters < goal) {
                    null
                } else {
                    // Linear interpolation: with 1990 m at 400000 ms, 2010 m at 404000 ms and a
                    // goal of 2000, the fraction is 0.5 and the time is 402000.
                    val fraction = if (meters > rawMeters) (goal - rawMeters) / (meters - rawMeters) else 1.0
                    rawTime + (fraction * (time - rawTime)).roundToLong() to goal
                }
            }
            "time_distance" -> {
                // durationValue counts seconds here, and the distance at that instant is
                // interpolated.
                val goal = race.durationValue * 1_000L
                if (time < goal) {
                    null
                } else {
                    val fraction =
                        if (time > rawTime) (goal - rawTime).toDouble() / (time - rawTime) else 1.0
                    goal to (rawMeters + fraction * (meters - rawMeters))
                }
            }
            else -> null
        }
    }

    fun falseStart() {
        falseStarted = true
    }

    fun finish(abandoned: Boolean): RaceLaneResult {
        // Without a crossing, the last reading is used; with no readings, zero.
        val (ms, meters) = finish ?: previous ?: (0L to 0.0)
        // Rounds half up, so 402500 ms becomes 403000.
        val time = if (wholeSeconds) ((ms + 500) / 1000) * 1000 else ms
        return RaceLaneResult(
            "rower",
            0,
            time,
            meters,
            0,
            rates.average().toInt(),
            emptyList(),
            null,
            falseStarted,
            abandoned,
            true,
        )
    }

    companion object {
        const val EARLY_WINDOW_MS = 2_000L

        const val COUNTDOWN_GRACE_MS = 5_000L

        private const val MOVED_METERS = 0.5
    }
}
