package app.caltetor.core.pm5

/**
 * Device-independent core of the PM5 adapter: turns an ordered stream of `Pm5Notification`s
 * into the `live` view, per-stroke and per-interval records, and the events they complete.
 * It never touches Bluetooth or the platform.
 *
 * It serves [MachineRecorder]: a host drives it with `accept` per notification. The block-edge
 * bookkeeping (lap/next/stop) lives in the [MachineRecorder] defaults.
 *
 * **Offset bookkeeping.** For an interval workout the PM5 reports distance per interval. The
 * recorder folds each finished interval's distance into a `distanceOffset`, so the live view and
 * every recorded stroke are cumulative across the whole workout, and gives each interval a
 * `startOffsetSeconds`.
 *
 * **Rest.** Rest is detected from the device state; the time left on a rest is only reported for
 * a programmed interval with a fixed (not open) rest.
 */
public class ErgRecorder(private val program: Pm5Program?) : MachineRecorder {

    // region public live view

    public override var live: LiveState = LiveState()
        private set

    private val _strokes = mutableListOf<RecordedStroke>()
    override val strokes: List<RecordedStroke> get() = _strokes

    private val _intervals = mutableListOf<IntervalSummary>()
    override val intervals: List<IntervalSummary> get() = _intervals

    /** The monitor's own summary, once it ends the workout. */
    public var endOfWorkout: Pm5Notification.EndOfWorkout? = null
        private set

    /** The monitor's additional end-of-workout frame. Null until it arrives. */
    public var additionalEndOfWorkout: Pm5Notification.AdditionalEndOfWorkout? = null
        private set

    /** The machine type the monitor reports, as named by [Pm5Parser]. */
    public override var machine: String? = null
        private set

    // endregion

    private val intervalWorkout: Boolean =
        program?.workoutType in setOf(
            WorkoutType.VARIABLE_INTERVAL, WorkoutType.VARIABLE_INTERVAL_UNDEFINED_REST,
        )

    /** Monotonic time the workout started, inferred from the first stroke frame. */
    private var startedAt: Double? = null

    /** Index of the interval block being recorded (interval workouts). */
    private var intervalIndex = 0

    /** Workout elapsed seconds at the current segment's start (the workout start, or the last split). */
    private var intervalStartedAt = 0.0

    /** Cumulative distance closed out by finished interval blocks. */
    private var distanceOffset = 0.0

    // region per-tick state

    private var lastStatus1: Pm5Notification.AdditionalStatus1? = null
    private var lastStatus2: Pm5Notification.AdditionalStatus2? = null

    /** Latest additional stroke data, read for its projected work time. */
    private var lastProjection: Pm5Notification.AdditionalStrokeData? = null
    private var lastGeneral: Pm5Notification.GeneralStatus? = null

    // endregion

    // region pending (notification-pair) completion

    private var pendingStroke: Pm5Notification.StrokeData? = null
    private var pendingAdditional: Pm5Notification.AdditionalStrokeData? = null
    private var pendingSplit: Pm5Notification.SplitIntervalData? = null

    /** True from an interval's closing split until its next stroke fixes the next block's start. */
    private var awaitingIntervalStart = false

    // endregion
    private val curves = ForceCurveAssembler()

    /** An event completed by an incoming notification. */
    public sealed interface Event {
        public data class Stroke(public val stroke: RecordedStroke) : Event

        public data class Interval(public val summary: IntervalSummary) : Event

        public data object Finished : Event
    }

    /** The unified input adapter; ignores non-PM5 frames. */
    public override fun accept(now: Double, input: MachineInput): List<Event> =
        (input as? Pm5Input)?.let { accept(now, it.notification) } ?: emptyList()

    /** Ingest one notification at monotonic time [now]; returns any events it completed. */
    public fun accept(now: Double, n: Pm5Notification): List<Event> {
        val events = mutableListOf<Event>()
        when (n) {
            is Pm5Notification.GeneralStatus -> {
                lastGeneral = n
                // A finished state only ends the workout once a stroke has started it, and only
                // once: live.finished blocks repeats.
                if (WorkoutState.isFinished(n.workoutState) && startedAt != null && !live.finished) {
                    events += finish()
                }
            }
            is Pm5Notification.AdditionalStatus1 -> {
                lastStatus1 = n
                machine = Pm5Parser.machine(n.machineType)
            }
            is Pm5Notification.AdditionalStatus2 -> lastStatus2 = n
            is Pm5Notification.StrokeData -> {
                // The first stroke back-dates the workout start by its own elapsed seconds. At now
                // = 100.0 with elapsedSeconds = 4.0, startedAt becomes 96.0, so elapsed(now) is
                // 4.0.
                if (startedAt == null) { startedAt = now - n.elapsedSeconds; intervalStartedAt = 0.0 }
                pendingStroke = n
                events += completeStroke(now)
            }
            is Pm5Notification.AdditionalStrokeData -> {
                pendingAdditional = n; lastProjection = n
                events += completeStroke(now)
            }
            is Pm5Notification.ForceCurvePacket ->
                curves.add(n)?.let { curve ->
                    // Attach the assembled curve to the most recent stroke still without one.
                    val i = _strokes.indexOfLast { it.forceCurveNewtons.isEmpty() }
                    // A curve assembled after later strokes were recorded goes to the newest
                    // stroke still without one, not necessarily the one it was drawn on.
                    if (i >= 0) _strokes[i] = _strokes[i].copy(forceCurveNewtons = curve)
                }
            is Pm5Notification.SplitIntervalData -> pendingSplit = n
            is Pm5Notification.AdditionalSplitIntervalData -> {
                // A zero machine type here leaves the value taken from AdditionalStatus1
                // untouched.
                if (n.machineType != 0) machine = Pm5Parser.machine(n.machineType)
                events += completeInterval(now, n)
            }
            is Pm5Notification.EndOfWorkout -> {
                endOfWorkout = n
                // EndOfWorkout can finish the workout even before any stroke. The live.finished
                // guard keeps Finished to a single event.
                if (!live.finished) events += finish()
            }
            is Pm5Notification.AdditionalEndOfWorkout -> additionalEndOfWorkout = n
        }
        // The live view is rebuilt after every notification, even one that completes nothing. copy
        // keeps the finished flag set by finish().
        live = liveState(now)
        return events
    }

    private fun completeStroke(now: Double): List<Event> {
        val s = pendingStroke ?: return emptyList()
        // A stroke completes only when a StrokeData and an AdditionalStrokeData with the same
        // stroke count are both pending, in either arrival order. A mismatched frame stays pending
        // until a newer frame of its kind replaces it.
        val a = pendingAdditional?.takeIf { it.strokeCount == s.strokeCount } ?: return emptyList()
        pendingStroke = null; pendingAdditional = null
        if (awaitingIntervalStart) {
            // First stroke of the next interval block: its elapsed seconds place where the block
            // started on the workout clock.
            awaitingIntervalStart = false
            // This overwrites the provisional start set in completeInterval. At workout time
            // 365.0, a stroke reporting 3.5 s places the block start at 361.5.
            intervalStartedAt = elapsed(now) - s.elapsedSeconds
            // A zero rest on the previous interval is filled from the measured gap between the
            // two blocks, truncated to whole seconds.
            _intervals.lastOrNull()
                ?.takeIf { prev -> prev.restSeconds == 0 }
                ?.let { prev ->
                    val gap = intervalStartedAt - (prev.startOffsetSeconds + prev.elapsedSeconds)
                    if (gap >= 1.0) _intervals[_intervals.size - 1] = prev.copy(restSeconds = gap.toInt())
                }
        }
        val status = lastStatus1
        val stroke = RecordedStroke(
            elapsedSeconds = elapsed(now),
            distanceMeters = distanceOffset + s.distanceMeters,
            paceSeconds = status?.currentPaceSeconds ?: 0.0,
            watts = a.strokePower,
            strokeRate = status?.strokeRate ?: 0,
            strokeCount = s.strokeCount,
            heartRate = status?.heartRate,
            driveLengthMeters = s.driveLengthMeters,
            driveTimeSeconds = s.driveTimeSeconds,
            recoveryTimeSeconds = s.recoveryTimeSeconds,
            peakForceNewtons = s.peakForceNewtons,
            averageForceNewtons = s.averageForceNewtons,
            intervalIndex = intervalIndex,
            dragFactor = lastGeneral?.dragFactor ?: 0,
        )
        _strokes += stroke
        return listOf(Event.Stroke(stroke))
    }

    private fun completeInterval(
        now: Double,
        a: Pm5Notification.AdditionalSplitIntervalData,
    ): List<Event> {
        // The additional split frame only completes an interval when a SplitIntervalData is
        // pending. Otherwise it is dropped and no interval is recorded.
        val split = pendingSplit ?: return emptyList()
        pendingSplit = null
        val intervalStart = intervalStartedAt
        val summary = IntervalSummary(
            index = _intervals.size,
            startOffsetSeconds = intervalStart,
            elapsedSeconds = split.splitTimeSeconds,
            distanceMeters = split.splitDistanceMeters.toDouble(),
            averagePaceSeconds = a.averagePaceSeconds,
            averageWatts = a.power,
            averageStrokeRate = a.averageStrokeRate,
            averageHeartRate = a.workHeartRate,
            calories = a.totalCalories,
            restSeconds = split.restTimeSeconds,
            restDistanceMeters = split.restDistanceMeters.toDouble(),
        )
        _intervals += summary
        if (intervalWorkout) {
            // Interval workouts move on to the next block after its rest; the next stroke fixes
            // the exact start.
            distanceOffset += split.splitDistanceMeters.toDouble()
            intervalIndex++
            intervalStartedAt = intervalStart + split.splitTimeSeconds + split.restTimeSeconds
            awaitingIntervalStart = true
        } else {
            // Just-row: the next split starts the moment this one's work closed.
            intervalStartedAt = intervalStart + split.splitTimeSeconds
        }
        return listOf(Event.Interval(summary))
    }

    private fun finish(): List<Event> {
        live = live.copy(finished = true)
        return listOf(Event.Finished)
    }

    /**
     * Before the first stroke, elapsed time reads 0.0.
     */
    private fun elapsed(now: Double): Double = now - (startedAt ?: return 0.0)

    private fun liveState(now: Double): LiveState {
        val g = lastGeneral
        val s = lastStatus1
        // Without a GeneralStatus yet, the recorder is never treated as resting.
        val resting = g?.let { WorkoutState.isRest(it.workoutState) } ?: false

        // While resting in a programmed interval with a fixed rest, report the time left on it;
        // an open rest reports only the elapsed rest time.
        val restingInterval = if (awaitingIntervalStart) intervalIndex - 1 else intervalIndex
        val interval = program?.intervals?.getOrNull(restingInterval)
        val restRemaining = if (resting && interval?.restOpen == false) {
            (interval.restSeconds ?: 0) - (s?.restTimeSeconds ?: 0.0)
        } else {
            null
        }

        return live.copy(
            elapsedSeconds = elapsed(now),
            distanceMeters = distanceOffset + (g?.distanceMeters ?: 0.0),
            intervalIndex = intervalIndex,
            intervalElapsedSeconds = g?.elapsedSeconds ?: 0.0,
            intervalDistanceMeters = g?.distanceMeters ?: 0.0,
            paceSeconds = s?.currentPaceSeconds?.takeIf { it > 0 },
            strokeRate = s?.strokeRate,
            watts = _strokes.lastOrNull()?.watts,
            heartRate = s?.heartRate,
            dragFactor = g?.dragFactor,
            resting = resting,
            restSecondsLeft = restRemaining?.coerceAtLeast(0.0),
            restElapsedSeconds = if (resting) s?.restTimeSeconds else null,
            restOfIndex = if (resting) restingInterval else null,
            projectedFinishSeconds = lastProjection?.projectedWorkSeconds?.takeIf { it > 0 },
            averagePaceSeconds = s?.averagePaceSeconds?.takeIf { it > 0 },
            averageWatts = lastStatus2?.averagePower?.takeIf { it > 0 },
            calories = lastStatus2?.totalCalories,
            strokeCount = _strokes.lastOrNull()?.strokeCount,
            machine = machine,
            started = startedAt != null,
        )
    }

    /** The workout type the monitor reported at the end, as its wire name, or `pm5_<code>` if unknown. */
    public fun reportedWorkoutType(): String? =
        (endOfWorkout?.workoutType ?: return null).let { csafe ->
            WorkoutType.entries.firstOrNull { it.csafe == csafe }?.wire ?: "pm5_$csafe"
        }

    /**
     * True when a programmed workout ended early — terminated on the monitor, or an interval
     * workout that completed fewer intervals than prescribed.
     */
    public override fun endedEarly(): Boolean {
        val p = program ?: return false
        if (p.workoutType == WorkoutType.JUST_ROW) return false
        val terminated = lastGeneral?.workoutState == WorkoutState.TERMINATE
        // Non-interval programs have no expected count, so only termination can mark them as ended
        // early.
        val expected = if (intervalWorkout) p.intervals.size else null
        return terminated || (expected != null && _intervals.size < expected)
    }

}
