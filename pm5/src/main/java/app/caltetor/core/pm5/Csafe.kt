/*
 * Turns a Pm5Program into ready-to-send CSAFE byte frames, and reads the status byte of a reply.
 * commandGroups maps the workout type to ordered command groups, which it builds from cmd,
 * duration, restDuration and pace. pack then fills frames greedily with whole groups up to a byte
 * limit. frame wraps each batch in one SET_PM_CONFIG command, then adds the XOR checksum, the
 * optional route and byte-stuffing. The returned list keeps group order, and the object holds no
 * state.
 */
package app.caltetor.core.pm5

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Encodes a [Pm5Program] as CSAFE frames. Frame format: 0xF1 | payload | checksum | 0xF2
 * (0xF0 followed by a two-byte route when a destination is given), byte-stuffed
 * (0xF0/0xF1/0xF2/0xF3 are never sent raw inside the frame).
 */
object Csafe {
    /** Default chunk size used by [chunks]. */
    const val WRITE_CHUNK = 20
    /**
     * Frame delimiters; together with EXTENDED_START they form the 0xF0..0xF3 range that frame
     * escapes.
     */
    private const val START = 0xF1
    private const val STOP = 0xF2
    private const val STUFF = 0xF3

    private const val EXTENDED_START = 0xF0
    /**
     * Byte budget per frame before stuffing. pack subtracts five framing bytes, so the default
     * leaves 115 payload bytes unrouted or 113 routed.
     */
    const val MAX_FRAME_BYTES = 120

    /**
     * Wrapper command: each frame's payload is one SET_PM_CONFIG command whose length byte covers
     * all the groups batched into it.
     */
    private const val SET_PM_CONFIG = 0x76
    private const val SET_WORKOUT_TYPE = 0x01
    private const val SET_WORKOUT_DURATION = 0x03
    private const val SET_REST_DURATION = 0x04
    private const val SET_SPLIT_DURATION = 0x05
    private const val SET_TARGET_PACE_TIME = 0x06
    private const val SET_SCREEN_STATE = 0x13
    private const val CONFIGURE_WORKOUT = 0x14
    private const val SET_INTERVAL_TYPE = 0x17
    private const val SET_INTERVAL_COUNT = 0x18

    private const val DURATION_TIME = 0x00
    private const val DURATION_CALORIES = 0x40
    private const val DURATION_DISTANCE = 0x80
    /**
     * Values sent with SET_INTERVAL_TYPE; intervalType picks the undefined-rest variant when the
     * interval's rest is open.
     */
    private const val INTERVAL_TIME = 0
    private const val INTERVAL_DISTANCE = 1
    private const val INTERVAL_TIME_UNDEFINED_REST = 3
    private const val INTERVAL_DISTANCE_UNDEFINED_REST = 4
    private const val INTERVAL_CALORIE = 6
    private const val INTERVAL_CALORIE_UNDEFINED_REST = 7

    /** Unrouted frames, each at most [maxFrameBytes] before stuffing. */
    fun programFrames(program: Pm5Program, maxFrameBytes: Int = MAX_FRAME_BYTES): List<ByteArray> =
        pack(commandGroups(program), maxFrameBytes, destination = null)

    /**
     * Extended frames routed to [destination]; two bytes of [maxFrameBytes] are reserved
     * for the route.
     */
    fun programFrames(program: Pm5Program, destination: Int, maxFrameBytes: Int = MAX_FRAME_BYTES): List<ByteArray> =
        pack(commandGroups(program), maxFrameBytes - 2, destination)

    /** Unrouted frame holding a single screen-state command with value 2. */
    fun terminateFrame(): ByteArray =
        frame(listOf(byteArrayOf(SET_SCREEN_STATE.toByte(), 0x02, 0x01, 0x02)))

    /**
     * Reads bits 4-5 of the reply's second byte as the status of the previous frame, e.g. 0x21
     * gives 2, BAD. It returns null for replies under three bytes or not starting with the plain
     * start byte, extended 0xF0 replies included.
     */
    fun previousFrameStatus(response: ByteArray): FrameStatus? {
        if (response.size < 3 || (response[0].toInt() and 0xFF) != START) return null
        return when ((response[1].toInt() and 0xFF) ushr 4 and 0x03) {
            0 -> FrameStatus.OK
            1 -> FrameStatus.REJECTED
            2 -> FrameStatus.BAD
            else -> FrameStatus.NOT_READY
        }
    }

    /**
     * Status decoded by previousFrameStatus; NOT_READY takes the remaining bit value 3.
     */
    enum class FrameStatus { OK, REJECTED, BAD, NOT_READY }

    /** Splits [frame] into consecutive pieces of at most [size] bytes. */
    fun chunks(frame: ByteArray, size: Int = WRITE_CHUNK): List<ByteArray> =
        frame.indices.step(size).map { frame.copyOfRange(it, min(it + size, frame.size)) }

    /**
     * Returns command groups in send order; pack never splits a group across frames, so each group
     * is sent inside a single frame.
     */
    private fun commandGroups(program: Pm5Program): List<ByteArray> = when (program.workoutType) {
        WorkoutType.JUST_ROW -> listOf(
            cmd(SET_WORKOUT_TYPE, WorkoutType.JUST_ROW.csafe) + screenReady(),
        )
        WorkoutType.FIXED_DISTANCE, WorkoutType.FIXED_TIME, WorkoutType.FIXED_CALORIES -> {
            // single() throws unless a fixed workout carries exactly one interval.
            val i = program.intervals.single()
            // A null splitUnit or splitValue falls back to the interval's own unit or value. The
            // pace command is added only when the interval has paceSeconds.
            val setup =
                cmd(SET_WORKOUT_TYPE, program.workoutType.csafe) +
                    duration(SET_WORKOUT_DURATION, i.unit, i.value) +
                    duration(SET_SPLIT_DURATION, program.splitUnit ?: i.unit, program.splitValue ?: i.value) +
                    (i.paceSeconds?.let { pace(it) } ?: byteArrayOf()) +
                    cmd(CONFIGURE_WORKOUT, 0x01)
            // A fixed workout makes a single group, which pack puts into a single frame.
            listOf(setup + screenReady())
        }
        WorkoutType.VARIABLE_INTERVAL,
        WorkoutType.VARIABLE_INTERVAL_UNDEFINED_REST,
        -> {
            // Even for the undefined-rest type, the first interval declares VARIABLE_INTERVAL; the
            // trailing group then re-sends the workout type as VARIABLE_INTERVAL_UNDEFINED_REST
            // with a zero distance split.
            val undefinedRest = program.workoutType == WorkoutType.VARIABLE_INTERVAL_UNDEFINED_REST
            // One command group per interval, each ending in its own configure-workout command;
            // the workout type is only sent with the first interval.
            val intervalCommands = program.intervals.mapIndexed { index, interval ->
                val staged =
                    cmd(SET_INTERVAL_COUNT, index) +
                        (if (index == 0) {
                            cmd(
                                SET_WORKOUT_TYPE,
                                WorkoutType.VARIABLE_INTERVAL.csafe,
                            )
                        } else {
                            byteArrayOf()
                        }) +
                        cmd(SET_INTERVAL_TYPE, intervalType(interval)) +
                        duration(SET_WORKOUT_DURATION, interval.unit, interval.value) +
                        restDuration(if (interval.restOpen) 0 else interval.restSeconds ?: 0) +
                        (interval.paceSeconds?.let { pace(it) } ?: byteArrayOf())
                // The interval index goes through cmd, which keeps only its low byte. Open rest
                // sends zero seconds whatever restSeconds holds, and null restSeconds also sends
                // zero.
                staged + cmd(CONFIGURE_WORKOUT, 0x01)
            }
            // With an empty interval list only the trailing group remains; the screen-ready
            // command always comes after every interval group.
            buildList {
                addAll(intervalCommands)
                add(
                    if (undefinedRest) {
                        cmd(
                            SET_WORKOUT_TYPE,
                            WorkoutType.VARIABLE_INTERVAL_UNDEFINED_REST.csafe,
                        ) +
                            duration(SET_SPLIT_DURATION, Pm5Unit.DISTANCE, 0) +
                            screenReady()
                    } else {
                        screenReady()
                    },
                )
            }
        }
    }

    private fun intervalType(i: Pm5Interval): Int = when (i.unit) {
        Pm5Unit.TIME -> if (i.restOpen) INTERVAL_TIME_UNDEFINED_REST else INTERVAL_TIME
        Pm5Unit.DISTANCE ->
            if (i.restOpen) INTERVAL_DISTANCE_UNDEFINED_REST else INTERVAL_DISTANCE
        Pm5Unit.CALORIES ->
            if (i.restOpen) INTERVAL_CALORIE_UNDEFINED_REST else INTERVAL_CALORIE
    }

    /**
     * One-byte command: code, length 1, then the value truncated to its low byte.
     */
    private fun cmd(code: Int, value: Int) = byteArrayOf(code.toByte(), 0x01, value.toByte())

    /**
     * Ends every program's last group; terminateFrame sends the same command with value 2 instead
     * of 1.
     */
    private fun screenReady() =
        byteArrayOf(SET_SCREEN_STATE.toByte(), 0x02, 0x01, 0x01)

    /**
     * Command with a five-byte body: a unit byte, then a big-endian int32. TIME is scaled by 100,
     * so 120 s becomes 12000, sent as 00 00 2E E0. Distance and calories pass through unscaled.
     */
    private fun duration(code: Int, unit: Pm5Unit, value: Int): ByteArray {
        val (encodedUnit, encodedValue) = when (unit) {
            Pm5Unit.TIME -> DURATION_TIME to value * 100
            Pm5Unit.DISTANCE -> DURATION_DISTANCE to value
            Pm5Unit.CALORIES -> DURATION_CALORIES to value
        }
        return byteArrayOf(code.toByte(), 0x05, encodedUnit.toByte()) + int32(encodedValue)
    }

    /**
     * Two-byte big-endian seconds, so 90 s is sent as 00 5A; values above 65535 keep only their
     * low 16 bits.
     */
    private fun restDuration(seconds: Int) =
        byteArrayOf(SET_REST_DURATION.toByte(), 0x02, (seconds shr 8).toByte(), seconds.toByte())

    /**
     * Pace seconds are scaled by 100 and rounded, so 105.0 s becomes 10500, sent as 00 00 29 04.
     */
    private fun pace(seconds: Double): ByteArray =
        byteArrayOf(SET_TARGET_PACE_TIME.toByte(), 0x04) + int32((seconds * 100).roundToInt())

    /**
     * Big-endian: most significant byte first.
     */
    private fun int32(v: Int): ByteArray = byteArrayOf(
        (v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte(),
    )

    /**
     * Greedy batching in group order: groups of 60, 50 and 30 bytes under the default limit of 115
     * yield frames with 110 and 30 payload bytes.
     */
    private fun pack(groups: List<ByteArray>, maxFrameBytes: Int, destination: Int?): List<ByteArray> {
        // START(1) + SET_PM_CONFIG(1) + length(1) + payload + checksum(1) + STOP(1), before stuffing.
        val payloadLimit = maxFrameBytes - 5
        val payloadGroups = mutableListOf<MutableList<ByteArray>>()
        var current = mutableListOf<ByteArray>()
        var currentBytes = 0
        groups.forEach { group ->
            if (current.isNotEmpty() && currentBytes + group.size > payloadLimit) {
                payloadGroups += current
                current = mutableListOf()
                currentBytes = 0
            }
            current += group
            currentBytes += group.size
        }
        // Flushes the last batch; no groups means no frames.
        if (current.isNotEmpty()) payloadGroups += current
        return payloadGroups.map { frame(it, destination) }
    }

    private fun frame(commands: List<ByteArray>, destination: Int? = null): ByteArray {
        // Content is SET_PM_CONFIG, then the low byte of the combined command length, then the
        // commands.
        val content = byteArrayOf(SET_PM_CONFIG.toByte(), commands.fold(byteArrayOf()) { acc, c -> acc + c }.size.toByte()) +
            commands.fold(byteArrayOf()) { acc, c -> acc + c }
        // XOR of every content byte; the route and start bytes are not included.
        val checksum = content.fold(0) { acc, b -> acc xor (b.toInt() and 0xFF) }.toByte()
        // The route is the destination's low byte followed by zero.
        val route = destination?.let { byteArrayOf(it.toByte(), 0x00) } ?: byteArrayOf()
        // Routed frames open with 0xF0 instead of 0xF1; the start and stop bytes are added
        // unstuffed.
        val start = if (destination == null) START else EXTENDED_START
        val out = mutableListOf<Byte>(start.toByte())
        for (b in route + content + byteArrayOf(checksum)) {
            val unsigned = b.toInt() and 0xFF
            // Any route, content or checksum byte in 0xF0..0xF3 becomes STUFF plus its offset,
            // e.g. 0xF1 becomes F3 01. The sent frame can therefore exceed maxFrameBytes.
            if (unsigned in EXTENDED_START..STUFF) {
                out.add(STUFF.toByte())
                out.add((unsigned - EXTENDED_START).toByte())
            } else {
                out.add(b)
            }
        }
        out.add(STOP.toByte())
        return out.toByteArray()
    }
}
