package app.caltetor.core.pm5

/** Commands, start flag, poll data, and the lane result. */
class Pm5Race(
    private val io: Io,
    val address: Int = CsafeRace.DEFAULT_SECONDARY,
) {
    /** I/O seam. [exchange] is one framed request→response; null if PM5 silent. */
    interface Io {
        suspend fun exchange(frame: ByteArray): ByteArray?

        /** Block until [phoneMs]. */
        suspend fun waitUntil(phoneMs: Long)

        fun nowMs(): Long
    }

    /** Start-sequence lead times. */
    data class StartDelays(val readyMs: Long, val attentionMs: Long, val rowMs: Long)

    /** Race settings for one lane. */
    data class RaceSpec(
        val durationType: String,
        val durationValue: Int,
        val splitValue: Int,
        val csafeRaceType: Int,
        val pollMs: Int,
        val timeCapSeconds: Int,
        /** "countdown" | "wait_for_flywheel". */
        val startType: String,
    )

    data class Device(
        val serial: String,
        val firmware: String,
        /** Pm5Firmware.Model.wire, or the wire of Model.UNKNOWN. */
        val model: String,
        /** Machine kind; "rower" when it can't be told. */
        val machine: String,
        val firmwareTooOld: Boolean,
    )

    data class Sample(
        val raceMs: Long,
        val distanceMeters: Double,
        val calories: Int,
        /** Pace in centiseconds. */
        val paceCs: Int,
        val averagePaceCs: Int,
        /** Strokes per minute. */
        val strokeRate: Int,
        val lastSplitMeters: Double,
        val lastSplitMs: Long,
        val falseStart: Boolean,
        val finished: Boolean,
    )

    /** True for a lane on a non-default CSAFE address. */
    val onChain: Boolean get() = address != CsafeRace.DEFAULT_SECONDARY

    /** PM5 ticks per second, from the machine. Default until read. */
    private var ticksPerSecond = DEFAULT_TICKS_PER_SECOND

    /** Set by a countdown start or any refused command; most commands are then skipped. */
    var countdownStart = false
        private set

    /**
     * Null before prepare(); startCommands then uses start type 0.
     */
    private var spec: RaceSpec? = null
    private var falseStarted = false
    private var splits = RaceSplitTracker()

    /** Device detected in connect(), or null before it. */
    var device: Device? = null
        private set

    /** Phone-clock time the row starts at. Set by start() and startTogether(). */
    var rowAtMs: Long? = null
        private set

    /** Row time plus [COUNTDOWN_GRACE_MS] when on countdown start; otherwise null. */
    val countdownDeadlineMs: Long? get() = if (countdownStart) rowAtMs?.plus(COUNTDOWN_GRACE_MS) else null

    /**
     * Identify the PM5, then set its clock and prepare it for racing. Too-old
     * firmware returns the identity without that setup.
     */
    suspend fun connect(year: Int, month: Int, day: Int, hour: Int, minute: Int): Device {
        val idReply = send(
            arrayOf(
                CsafeRace.getConfig(CsafeRace.GET_HW_ADDRESS),
                CsafeRace.getConfig(CsafeRace.GET_FW_VERSION),
                CsafeRace.getConfig(CsafeRace.GET_PRODUCTCONFIGURATION),
                CsafeRace.getConfig(CsafeRace.GET_ERGMACHINETYPE),
            ),
        )
        val firmware = idReply?.get(CsafeRace.GET_FW_VERSION)?.let(Pm5Firmware::fromResponse).orEmpty()
        val model = Pm5Firmware.identify(firmware)
        // A machine type byte, masked to 0..255, takes priority over the machine implied by the
        // firmware model.
        val machineTypeCode = idReply?.get(CsafeRace.GET_ERGMACHINETYPE)?.firstOrNull()?.toInt()?.and(0xff)
        val serial = Pm5RaceData.serial(idReply?.get(CsafeRace.GET_HW_ADDRESS)) ?: ""

        val dev = Device(
            serial = serial,
            firmware = firmware,
            model = model?.model?.wire ?: Pm5Firmware.Model.UNKNOWN.wire,
            machine = machineTypeCode?.let(Pm5Parser::machine) ?: model?.machine ?: "rower",
            firmwareTooOld = Pm5Firmware.tooOld(firmware),
        )
        device = dev
        // Too-old firmware skips the clock and race setup, and this path does not set
        // countdownStart.
        if (dev.firmwareTooOld) return dev

        // Clock, then the race setup.
        val setupReply = send(
            arrayOf(
                CsafeRace.dateTime(year, month, day, hour, minute),
                CsafeRace.idleModeParams(),
                CsafeRace.screenErrorMode(false),
                CsafeRace.cpuTickRate(),
                CsafeRace.getConfig(CsafeRace.GET_CPUTICKRATE),
                CsafeRace.operation(CsafeRace.Operation.ERGINIT),
            ),
        )
        // A refused setup arms the countdown fallback for every later call.
        refused(setupReply)
        return dev
    }

    /**
     * Assign one lane + participant name before the start. On chain the lane is
     * registered at this race's address; otherwise at the lane number.
     */
    suspend fun lane(lane: Int, name: String) {
        // Lane setup is skipped once countdown start is armed.
        if (countdownStart) return
        if (onChain) {
            refused(
                send(
                    arrayOf(
                        CsafeRace.laneSetup(address, lane),
                        CsafeRace.participant(address, name),
                    ),
                ),
            )
        } else {
            // Off chain, the lane number doubles as the CSAFE address for laneSetup and
            // participant.
            refused(
                send(
                    arrayOf(
                        CsafeRace.laneSetup(lane, lane),
                        CsafeRace.startingPhysicalAddress(1),
                        CsafeRace.operation(CsafeRace.Operation.PHYADDRINIT),
                        CsafeRace.participant(lane, name),
                    ),
                ),
            )
        }
    }

    /**
     * Reset the erg, read its tick timebase, then zero and latch its tick clock.
     * A timebase outside 1..100000 is ignored so a garbage reply can't corrupt
     * every later tick conversion.
     */
    suspend fun sync() {
        if (countdownStart) return
        val reply = send(
            arrayOf(
                CsafeRace.operation(CsafeRace.Operation.RACEINIT),
                CsafeRace.getConfig(CsafeRace.GET_CPUTICKRATE),
                CsafeRace.getConfig(CsafeRace.GET_TICK_TIMEBASE),
            ),
        )
        // On refusal the timebase is not read and the tick clock is not zeroed. ticksPerSecond
        // keeps its previous value.
        if (refused(reply)) return

        val timebase = Pm5RaceData.tickTimebase(reply?.get(CsafeRace.GET_TICK_TIMEBASE))
        // Values are truncated by toInt, so a 512.9 timebase becomes 512 ticks per second.
        if (timebase != null && timebase in 1f..100_000f) {
            ticksPerSecond = timebase.toInt()
        }

        val zeroed = send(
            arrayOf(
                CsafeRace.operation(CsafeRace.Operation.TIMESYNC),
                CsafeRace.tickTime(0L),
                CsafeRace.latchTickTime(),
            ),
        )
        refused(zeroed)
    }

    /**
     * Program the race workout. A countdown start, or a refused program, falls
     * back to programming the PM5's own countdown workout.
     */
    suspend fun prepare(race: RaceSpec) {
        spec = race
        falseStarted = false
        // Splits, false start and spec reset per race, but countdownStart does not.
        splits = RaceSplitTracker()

        // The flag is set before programming, so countdown workouts go out even when no command
        // has been refused.
        if (race.startType == "countdown") countdownStart = true
        if (countdownStart) {
            programCountdown(race)
            return
        }
        val (workoutType, durationSlot, rawDuration) = duration(race)
        // With no split set, the workout is split into quarters. Example: 2000 m gives 500 m
        // splits, and 300 s (30000 in hundredths) gives 7500.
        val splitDuration =
            if (race.splitValue > 0) splitAmount(race, race.splitValue)
            else rawDuration / 4
        val reply = send(
            arrayOf(
                CsafeRace.operation(CsafeRace.Operation.RACEINIT),
                CsafeRace.controlParams(timeCapSeconds = race.timeCapSeconds.toLong()),
                CsafeRace.workoutType(workoutType),
                CsafeRace.workoutDuration(durationSlot, rawDuration),
                CsafeRace.splitDuration(durationSlot, splitDuration),
                CsafeRace.raceType(race.csafeRaceType),
                CsafeRace.sampleTicks(CsafeRace.ticks(race.pollMs.toLong(), ticksPerSecond)),
                CsafeRace.displayTicks(CsafeRace.ticks(DISPLAY_MS, ticksPerSecond)),
                CsafeRace.warningTicks(CsafeRace.ticks(WARNING_MS, ticksPerSecond)),
                CsafeRace.configureWorkout(true),
                CsafeRace.operation(CsafeRace.Operation.RACEWAITTOSTART),
            ),
        )
        refused(reply)
        // A refused program has just set countdownStart, so the lane falls back to the PM5's own
        // countdown workout instead of staying half-programmed.
        if (!countdownStart) return
        programCountdown(race)
    }

    /** Set workout type 0 for warm-up. Skipped during countdown. */
    suspend fun warmUp() {
        if (countdownStart) return
        send(
            arrayOf(
                CsafeRace.operation(CsafeRace.Operation.RACEINIT),
                CsafeRace.workoutType(0),
                CsafeRace.operation(CsafeRace.Operation.IDLE),
            ),
        )
    }

    /**
     * Record the row time, wait until [startPhoneMs], then send this lane the
     * start sequence. Skipped once on countdown start.
     */
    suspend fun start(startPhoneMs: Long, delays: StartDelays) {
        // The row time is recorded before waiting and before the countdown check, so
        // countdownDeadlineMs works on a countdown start too. Example: start 10000, ready 2000,
        // attention 1000, row 1000 gives a row time of 14000 and a deadline of 19000.
        rowAtMs = startPhoneMs + delays.readyMs + delays.attentionMs + delays.rowMs
        io.waitUntil(startPhoneMs)
        // Countdown lanes run the PM5's own workout, so no start frame is sent.
        if (countdownStart) return

        // Equivalent to send(); a null or REJECTED reply arms the countdown fallback.
        val reply = io.exchange(CsafeRace.frame(startCommands(delays), address))
            ?.let(CsafeRace::parseResponse)
        refused(reply)
    }

    /** One GetData poll. Null if the frame failed. */
    suspend fun poll(): Sample? {
        val reply = send(
            arrayOf(
                CsafeRace.getData(CsafeRace.GET_RACE_DATA),
                CsafeRace.getData(CsafeRace.GET_LAST_SPLITTIME),
                CsafeRace.getData(CsafeRace.GET_LAST_SPLITDISTANCE),
                CsafeRace.getData(CsafeRace.GET_TOTAL_AVG_500MPACE),
                CsafeRace.getData(CsafeRace.GET_TOTAL_AVG_CALORIES),
            ),
        ) ?: return null

        // Missing fields default to zero or false, so a partial reply still gives a Sample.
        val raceData = reply.get(CsafeRace.GET_RACE_DATA)?.let(Pm5RaceData::raceData)
        val lastSplitMs = Pm5RaceData.lastSplitMs(reply.get(CsafeRace.GET_LAST_SPLITTIME))
        val lastSplitM = Pm5RaceData.u32Reply(reply.get(CsafeRace.GET_LAST_SPLITDISTANCE))
        val calories = Pm5RaceData.u32Reply(reply.get(CsafeRace.GET_TOTAL_AVG_CALORIES))?.toInt() ?: 0
        val strokeRate = raceData?.strokeRate ?: 0

        splits.accept(lastSplitMs, lastSplitM, strokeRate, calories)
        // Latched until the next prepare(); a later poll without the flag does not clear it.
        if (raceData?.falseStart == true) falseStarted = true

        return Sample(
            raceMs = raceData?.elapsedMs ?: 0L,
            distanceMeters = raceData?.distanceMeters ?: 0.0,
            calories = calories,
            paceCs = raceData?.paceCs ?: 0,
            averagePaceCs = Pm5RaceData.u32Reply(reply.get(CsafeRace.GET_TOTAL_AVG_500MPACE))?.toInt() ?: 0,
            strokeRate = strokeRate,
            lastSplitMeters = lastSplitM?.toDouble() ?: 0.0,
            lastSplitMs = lastSplitMs ?: 0L,
            falseStart = raceData?.falseStart ?: false,
            finished = raceData?.finished ?: false,
        )
    }

    /** Send the racers' status to the PM5 (fire-and-forget; skipped during countdown). */
    suspend fun status(field: List<CsafeRace.RacerStatus>) {
        if (countdownStart) return
        send(arrayOf(CsafeRace.raceStatus(field)))
    }

    /** Flag + surface a false start. Skipped during countdown. */
    suspend fun falseStart() {
        // The flag is set before the countdown check, so finish() reports the false start even
        // when no command goes out.
        falseStarted = true
        if (countdownStart) return
        send(
            arrayOf(
                CsafeRace.operation(CsafeRace.Operation.FALSESTART),
                CsafeRace.screen(CsafeRace.Screen.TYPE_RACE, CsafeRace.Screen.RACE_FALSE_START),
            ),
        )
    }

    /**
     * Switch the screen, read the totals, walk the log, fetch the workout hash,
     * and return [RaceLaneResult].
     */
    suspend fun finish(abandoned: Boolean = false): RaceLaneResult {
        // Countdown lanes and programmed races use different screen commands to end.
        val terminate = if (countdownStart) CsafeRace.screen(CsafeRace.Screen.TYPE_WORKOUT, CsafeRace.Screen.WORKOUT_TERMINATE)
            else CsafeRace.screen(CsafeRace.Screen.TYPE_RACE, CsafeRace.Screen.RACE_TERMINATE_PRESERVE_RESULTS)
        send(arrayOf(terminate))

        val end = send(
            arrayOf(
                CsafeRace.getConfig(CsafeRace.GET_WORKOUTSTATE),
                CsafeRace.getConfig(CsafeRace.GET_WORKOUTTYPE),
                CsafeRace.getConfig(CsafeRace.GET_INTERNALLOGPARAMS),
                CsafeRace.getData(CsafeRace.GET_WORKTIME),
                CsafeRace.getData(CsafeRace.GET_WORKDISTANCE),
                CsafeRace.getData(CsafeRace.GET_TOTAL_AVG_CALORIES),
                CsafeRace.getData(CsafeRace.GET_TOTAL_AVG_STROKERATE),
            ),
        )

        val logParams = Pm5RaceData.logParams(end?.get(CsafeRace.GET_INTERNALLOGPARAMS))
        // Lengths of 0 or above MAX_LOG_BYTES skip the read and return an empty log.
        val logBytes = if (logParams != null && logParams.length in 1..MAX_LOG_BYTES) {
            readLog(logParams)
        } else {
            ByteArray(0)
        }

        val hashReply = send(arrayOf(CsafeRace.workoutHash()))
        val hash = Pm5RaceData.workoutHash(hashReply?.get(CsafeRace.GET_CURRENT_WORKOUT_HASH))

        return RaceLaneResult(
            device?.machine ?: "rower",
            end?.get(CsafeRace.GET_WORKOUTTYPE)?.firstOrNull()?.toInt()?.and(0xff) ?: 0,
            Pm5RaceData.workTimeMs(end?.get(CsafeRace.GET_WORKTIME)) ?: 0L,
            Pm5RaceData.workDistanceMeters(end?.get(CsafeRace.GET_WORKDISTANCE)) ?: 0.0,
            Pm5RaceData.u32Reply(end?.get(CsafeRace.GET_TOTAL_AVG_CALORIES))?.toInt() ?: 0,
            end?.get(CsafeRace.GET_TOTAL_AVG_STROKERATE)?.firstOrNull()?.toInt()?.and(0xff) ?: 0,
            splits.splits,
            hash,
            falseStarted,
            abandoned,
            countdownStart,
            logBytes,
        )
    }

    /** Read the log region in blocks of [LOG_BLOCK] bytes up to the recorded length. */
    private suspend fun readLog(logParams: Pm5RaceData.LogParams): ByteArray {
        var out = ByteArray(0)
        var cursor = logParams.address
        // The loop stops early on a missing or empty block, so the log can be shorter than
        // recorded. Example: length 150 reads blocks of 64, 64 and 22.
        while (out.size < logParams.length) {
            val n = minOf(LOG_BLOCK, logParams.length - out.size)
            val reply = send(arrayOf(CsafeRace.logMemory(cursor, n)))
            val chunk = Pm5RaceData.logBlock(reply?.get(CsafeRace.GET_INTERNALLOGMEMORY)) ?: break
            if (chunk.isEmpty()) break
            out += chunk
            // Advance by the bytes actually returned, not by the amount requested.
            cursor += chunk.size
        }
        // Trim to the recorded length.
        return out.copyOf(minOf(out.size, logParams.length))
    }

    /**
     * Program the PM5's own workout with the race's distance, calories or time
     * target, so a countdown start runs the race on the erg itself. Sets the
     * countdown-start flag.
     */
    private suspend fun programCountdown(race: RaceSpec) {
        countdownStart = true
        val (kind, value) = when (race.durationType) {
            "distance" -> Pm5Unit.DISTANCE to race.durationValue
            "calories" -> Pm5Unit.CALORIES to race.durationValue
            else -> Pm5Unit.TIME to race.durationValue
        }
        val workoutType = when (kind) {
            Pm5Unit.DISTANCE -> WorkoutType.FIXED_DISTANCE
            Pm5Unit.CALORIES -> WorkoutType.FIXED_CALORIES
            Pm5Unit.TIME -> WorkoutType.FIXED_TIME
        }
        // Split size only when the race sets one.
        val splitSize = if (race.splitValue > 0) race.splitValue else null
        val countdown = Pm5Program(
            workoutType = workoutType,
            machine = device?.machine ?: "rower",
            splitUnit = kind,
            splitValue = splitSize,
            intervals = listOf(
                Pm5Interval(null, "work", kind, value, null),
            ),
        )
        val frames =
            if (onChain) Csafe.programFrames(countdown, address)
            else Csafe.programFrames(countdown)
        // Replies are ignored here, so a failed countdown program does not call refused().
        for (frame in frames) io.exchange(frame)
    }

    /**
     * Time targets are sent in hundredths of a second, so 300 s becomes 30000. Distance and
     * calories pass through unscaled.
     */
    private fun duration(race: RaceSpec): Triple<Int, Int, Long> = when (race.durationType) {
        "distance" -> Triple(WorkoutType.FIXED_DISTANCE.csafe, DURATION_DISTANCE, race.durationValue.toLong())
        "calories" -> Triple(WorkoutType.FIXED_CALORIES.csafe, DURATION_CALORIES, race.durationValue.toLong())
        else -> Triple(WorkoutType.FIXED_TIME.csafe, DURATION_TIME, race.durationValue.toLong() * 100)
    }

    /**
     * Scaled the same way as duration(), so a time split matches the units of the time duration.
     */
    private fun splitAmount(race: RaceSpec, value: Int): Long =
        if (race.durationType in setOf("distance", "calories")) value.toLong() else value.toLong() * 100

    /** Frame commands to this lane's address and exchange once. */
    private suspend fun send(commands: Array<CsafeRace.Command>): CsafeRace.Response? {
        val frame = CsafeRace.frame(commands.toList(), address)
        val raw = io.exchange(frame) ?: return null
        return CsafeRace.parseResponse(raw)
    }

    /** Treat a null OR REJECTED reply as a refused op — arm the countdown fallback. */
    private fun refused(reply: CsafeRace.Response?): Boolean {
        // Null and REJECTED replies both count as refusals. countdownStart is only ever set to
        // true in this class, never reset, so one refusal switches this instance to the countdown
        // path for good.
        val refused = reply == null || reply.frameStatus == Csafe.FrameStatus.REJECTED
        if (refused) countdownStart = true
        return refused
    }

    companion object {
        /** PM5 tick rate, overridden from the machine's reported timebase on sync(). */
        const val DEFAULT_TICKS_PER_SECOND = 512

        /**
         * Added to the row time to give countdownDeadlineMs.
         */
        const val COUNTDOWN_GRACE_MS: Long = 5_000

        private const val DISPLAY_MS: Long = 1_000
        private const val WARNING_MS: Long = 2_000

        private const val LOG_BLOCK = 64
        private const val MAX_LOG_BYTES = 4096

        private const val DURATION_TIME = 0x00
        private const val DURATION_CALORIES = 0x40
        private const val DURATION_DISTANCE = 0x80

        /**
         * Start N racers on one clock: each [Pm5Race] gets the same row time,
         * then after [startPhoneMs] a single start frame goes to address 255,
         * built from the first race not on countdown start.
         */
        suspend fun startTogether(
            io: Io,
            races: List<Pm5Race>,
            startPhoneMs: Long,
            delays: StartDelays,
        ) {
            val rowAt = startPhoneMs + delays.readyMs + delays.attentionMs + delays.rowMs
            for (race in races) race.rowAtMs = rowAt
            io.waitUntil(startPhoneMs)
            // One broadcast frame starts every lane, built from the spec and tick rate of the
            // first race not on countdown start. If all races are on countdown start, no frame is
            // sent, but row times are already set.
            val start = races.firstOrNull { !it.countdownStart } ?: return
            // The reply is not checked, so a lost broadcast does not arm any lane's countdown
            // fallback.
            io.exchange(
                CsafeRace.frame(
                    start.startCommands(delays),
                    ChainNumbering.BROADCAST,
                ),
            )
        }

        suspend fun readWorkoutHash(exchange: suspend (ByteArray) -> ByteArray?): String? {
            val reply = exchange(CsafeRace.frame(CsafeRace.workoutHash()))
                ?.let(CsafeRace::parseResponse)
            // Null when there is no reply or the reply lacks the hash.
            return reply?.get(CsafeRace.GET_CURRENT_WORKOUT_HASH)?.let(Pm5RaceData::workoutHash)
        }
    }

    /** Start sequence: zero and latch the tick clock, set the start params, start the race. */
    private fun startCommands(delays: StartDelays): List<CsafeRace.Command> {
        val s = spec
        val startType =
            if (s?.startType == "wait_for_flywheel" && s.csafeRaceType in 13 until 19) CsafeRace.StartType.WAIT_FOR_FLYWHEEL else 0
        return listOf(
            CsafeRace.tickTime(0L),
            CsafeRace.latchTickTime(),
            CsafeRace.startParams(
                startType,
                0,
                CsafeRace.ticks(delays.readyMs, ticksPerSecond),
                CsafeRace.ticks(delays.attentionMs, ticksPerSecond),
                CsafeRace.ticks(delays.rowMs, ticksPerSecond),
            ),
            CsafeRace.operation(CsafeRace.Operation.START),
        )
    }
}
