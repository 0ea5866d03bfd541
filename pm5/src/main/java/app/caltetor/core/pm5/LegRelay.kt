package app.caltetor.core.pm5

/**
 * Drives one race across several ergs, one leg at a time.
 *
 * Each [Leg] is rowed on one machine's [Pm5Race]. The relay hands over from one
 * leg to the next with no start delays. Readings and results are re-timed onto
 * the row of the whole race, with the earlier legs' distance, calories and splits
 * added back in.
 */
class LegRelay(
    val legs: List<Leg>,
    private val races: Map<String, Pm5Race>,
    private val nowMs: () -> Long,
) {
    init {
        require(legs.isNotEmpty()) { "a relay has legs" }
        require(legs.all { it.machine in races }) { "every leg's machine has a race driver" }
    }

    /** One leg: the machine it is rowed on and its value. */
    data class Leg(val machine: String, val value: Int)

    /** A reading taken while a leg is under way, with the leg it belongs to. */
    data class Sample(val leg: Int, val sample: Pm5Race.Sample, val legDone: Boolean)

    /** Each machine the race uses, once, paired with the first leg rowed on it. */
    val devices: List<Pair<Int, String>> = legs.mapIndexed { index, leg -> index to leg.machine }
        .distinctBy { it.second }

    var leg = 0
        private set

    /** Phone clock when the first leg should have begun. */
    var rowAtMs: Long? = null
        private set

    /** Phone time at which each leg began. */
    private val legStartMs = arrayOfNulls<Long>(legs.size)

    private val results = ArrayList<Pair<Int, RaceLaneResult>>()
    private var base: Pm5Race.RaceSpec? = null

    val lastLeg: Boolean get() = leg == legs.lastIndex

    /** True if any machine's race reports a countdown start. */
    val refused: Boolean get() = races.values.any { it.countdownStart }

    /**
     * Throws NoSuchElementException for a machine the relay has no race for.
     */
    fun race(machine: String): Pm5Race = races.getValue(machine)
    private fun raceOf(leg: Int): Pm5Race = race(legs[leg].machine)

    /** Syncs every machine the relay uses. */
    suspend fun sync() {
        for ((_, machine) in devices) race(machine).sync()
    }

    /**
     * Resets the relay and prepares every machine with the spec of the first leg
     * rowed on it.
     */
    suspend fun prepare(race: Pm5Race.RaceSpec) {
        // All state is reset here, so the relay can be prepared again for a new race.
        base = race
        leg = 0
        rowAtMs = null
        legStartMs.fill(null)
        results.clear()
        // Each machine gets the spec of its first leg; later legs on it are prepared at hand-over.
        for ((leg, machine) in devices) this.race(machine).prepare(spec(leg))
    }

    /**
     * The spec for one leg, copied off the race it is a piece of. Legs after the
     * first wait for the flywheel instead of using the race's start type.
     */
    fun spec(leg: Int): Pm5Race.RaceSpec {
        val base = requireNotNull(base) { "prepare the relay first" }
        val value = legs[leg].value
        // A split is kept only if it fits inside the leg at least once. For a 500 m leg, a split
        // of 250 stays, while 500 or 1000 becomes 0.
        val splitValue = if (base.splitValue in 1 until value) base.splitValue else 0
        return base.copy(
            durationValue = value,
            splitValue = splitValue,
            startType = if (leg == 0) base.startType else WAIT_FOR_FLYWHEEL,
        )
    }

    /** Warms up every machine the relay uses. */
    suspend fun warmUp() {
        for ((_, machine) in devices) race(machine).warmUp()
    }

    /** Starts the first leg at the agreed phone time. */
    suspend fun start(startPhoneMs: Long, delays: Pm5Race.StartDelays) {
        leg = 0
        // The row begins after all three delays. For example, start 1_000 with delays 3_000, 2_000
        // and 1_000 gives 7_000.
        val rowAt = startPhoneMs + delays.readyMs + delays.attentionMs + delays.rowMs
        rowAtMs = rowAt
        // The first leg's start is known from the plan, so poll never infers it.
        legStartMs[0] = rowAt
        raceOf(0).start(startPhoneMs, delays)
    }

    /** A reading, re-timed onto the row of the whole, or null if it could not be taken. */
    suspend fun poll(): Sample? {
        val s = raceOf(leg).poll() ?: return null
        val now = nowMs()
        // Before start() there is no row time, so re-timed readings count from now.
        val rowAt = rowAtMs ?: now
        // A leg's start is inferred once, from its first reading with time on it: now minus the
        // race time it reports. For example, now 10_000 and raceMs 1_500 give a start of 8_500.
        if (legStartMs[leg] == null && s.raceMs > 0) legStartMs[leg] = now - s.raceMs

        val legStart = legStartMs[leg]
        val done = results.map { it.second }
        val sample = s.copy(
            // a leg with no start time yet gets the time since the row began
            raceMs = if (legStart != null) legStart - rowAt + s.raceMs else now - rowAt,
            distanceMeters = done.sumOf { it.distanceMeters } + (if (legStart != null) s.distanceMeters else 0.0),
            calories = done.sumOf { it.calories } + (if (legStart != null) s.calories else 0),
            // only the last leg finishes the race
            finished = s.finished && lastLeg,
        )
        // A finish reported by a leg that has not yet begun does not end that leg.
        return Sample(leg, sample, s.finished && legStart != null)
    }

    /**
     * Ends the current leg and starts the next one with no start delays.
     *
     * If the next leg is on the same machine, that machine is finished, prepared
     * for the next leg and started again. Otherwise the next machine is started
     * first, the current one is finished, and then prepared for the next leg it
     * rows, if any.
     */
    suspend fun handOver() {
        // Throws IllegalStateException on the last leg, which is ended by finish() instead.
        check(!lastLeg) { "the last leg ends the race" }
        val ended = leg
        val from = raceOf(ended)
        // The leg is advanced first because spec(leg) and raceOf(leg) below read the new leg.
        leg = ended + 1
        // One machine runs one race at a time, so it must be finished before it is prepared and
        // started for the next leg.
        if (legs[ended].machine == legs[leg].machine) {
            results += ended to from.finish()
            from.prepare(spec(leg))
            from.start(nowMs(), NO_DELAYS)
            return
        }

        // The next erg starts before the finished one is read out.
        raceOf(leg).start(nowMs(), NO_DELAYS)
        results += ended to from.finish()
        // A machine with no later leg is left finished and not prepared again.
        nextLegOf(legs[ended].machine, leg)?.let { from.prepare(spec(it)) }
    }

    /** When this leg began, relative to the start of the row, or null if unknown. */
    fun legStartOffsetMs(leg: Int): Long? {
        val rowAt = rowAtMs ?: return null
        val startMs = legStartMs.getOrNull(leg) ?: return null
        return startMs - rowAt
    }

    /** Distance the race had covered before this leg began. */
    fun distanceBefore(leg: Int): Double =
        results.filter { it.first < leg }.sumOf { it.second.distanceMeters }

    /** The next leg run on [machine] after [after], or null if there is none. */
    private fun nextLegOf(machine: String, after: Int): Int? =
        (after + 1 until legs.size).firstOrNull { legs[it].machine == machine }

    /**
     * Only the first leg's machine takes a false start.
     */
    suspend fun falseStart() {
        raceOf(0).falseStart()
    }

    suspend fun status(field: List<CsafeRace.RacerStatus>) {
        raceOf(leg).status(field)
    }

    /**
     * Finishes the current leg and combines the legs rowed so far into one result
     * for the race.
     */
    suspend fun finish(abandoned: Boolean = false): RaceLaneResult {
        val last = raceOf(leg).finish(abandoned)
        val legStart = legStartMs[leg]
        // A leg after the first that never began adds nothing to the race.
        val rowed = if (legStart == null && leg != 0) results.toList() else results + (leg to last)
        val rowAt = rowAtMs
        val timeMs = when {
            // never started: the time the leg reported itself
            rowAt == null -> last.timeMs
            // a leg that began: its start offset plus its own time
            legStart != null -> legStart - rowAt + last.timeMs
            // a leg that never began: the time since the row began
            else -> nowMs() - rowAt
        }
        // Falls back to the current leg when no leg has been rowed.
        val first = rowed.firstOrNull()?.second ?: last
        // Zero total time would divide by zero, so the last leg's own stroke rate is used instead.
        // For example, 60_000 ms at 30 and 30_000 ms at 24 give (1_800_000 + 720_000) / 90_000 =
        // 28.
        val legTime = rowed.sumOf { it.second.timeMs }.takeIf { it > 0 }
        return RaceLaneResult(
            machine = legs[0].machine,
            workoutType = first.workoutType,
            timeMs = timeMs,
            distanceMeters = rowed.sumOf { it.second.distanceMeters },
            calories = rowed.sumOf { it.second.calories },
            strokeRate = if (legTime != null) {
                // weighted by how long each leg was rowed
                (rowed.sumOf { (_, r) -> r.strokeRate * r.timeMs } / legTime).toInt()
            } else {
                last.strokeRate
            },
            // splits are tagged with their leg and renumbered across the race
            splits = rowed.flatMap { (leg, r) -> r.splits.map { it.copy(legIndex = leg) } }
                .mapIndexed { index, split -> split.copy(index = index) },
            workoutHash = first.workoutHash,
            falseStart = first.falseStart,
            abandoned = abandoned,
            false,
            logBytes = first.logBytes,
            legs = rowed.map { (leg, r) ->
                val device = raceOf(leg).device
                RaceLegResult(
                    legIndex = leg,
                    machine = legs[leg].machine,
                    timeMs = r.timeMs,
                    distanceMeters = r.distanceMeters,
                    calories = r.calories,
                    strokeRate = r.strokeRate,
                    startOffsetMs = legStartOffsetMs(leg) ?: 0,
                    workoutHash = r.workoutHash,
                    serial = device?.serial ?: "",
                    firmware = device?.firmware ?: "",
                )
            },
        )
    }

    companion object {
        const val WAIT_FOR_FLYWHEEL = "wait_for_flywheel"

        /** Hand-overs start at once, with no start delays. */
        private val NO_DELAYS = Pm5Race.StartDelays(readyMs = 0, attentionMs = 0, rowMs = 0)
    }
}
