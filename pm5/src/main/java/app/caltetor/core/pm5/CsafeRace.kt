/*
 * Builds CSAFE race-mode commands for a PM5, packs them into extended frames, and parses reply
 * frames back into per-command byte arrays. Each builder returns a Command that holds the wrapper
 * byte separately from the command code, length and data bytes. frame merges consecutive commands
 * that share a wrapper, adds an XOR checksum, byte-stuffs the result and brackets it with start
 * and stop bytes. chunks then splits that frame for writing. parseResponse reverses these steps:
 * it unstuffs, checks the checksum and walks code/length pairs into a map, and all multi-byte
 * fields are big-endian through u16, u32 and u64.
 */
package app.caltetor.core.pm5

/**
 * CSAFE commands and data structs used for race mode.
 * Commands are grouped under a wrapper byte; long commands lead their data with a one-byte length.
 */
object CsafeRace {
    // Destination addressing.
    const val HOST = 0
    /**
     * frame uses this as its default destination, and HOST as its default source.
     */
    const val DEFAULT_SECONDARY = 0xFD

    // Frame bytes. Inside a frame, values 0xF0-0xF3 are byte-stuffed as 0xF3 (value - 0xF0).
    private const val EXTENDED_START = 0xF0
    private const val STANDARD_START = 0xF1
    private const val STOP = 0xF2
    private const val STUFF = 0xF3

    // Wrappers.
    const val SET_PM_CFG = 0x76
    const val SET_PM_DATA = 0x77
    const val GET_PM_CFG = 0x7E
    const val GET_PM_DATA = 0x7F

    // Set commands.
    const val SET_WORKOUTTYPE = 0x01
    const val SET_WORKOUTDURATION = 0x03
    const val SET_SPLITDURATION = 0x05
    const val SET_RACETYPE = 0x09
    const val SET_RACELANESETUP = 0x0B
    const val SET_RACESTARTPARAMS = 0x0D
    const val SET_SCREENSTATE = 0x13
    const val CONFIGURE_WORKOUT = 0x14
    const val SET_INTERVALTYPE = 0x17
    const val SET_WORKOUTINTERVALCOUNT = 0x18
    const val SET_AUTHENPASSWORD = 0x1A
    const val SET_TICKTIME = 0x1B
    const val SET_RACEDATASAMPLETICKS = 0x1D
    const val SET_RACEOPERATIONTYPE = 0x1E
    const val SET_RACESTATUSDISPLAYTICKS = 0x1F
    const val SET_RACESTATUSWARNINGTICKS = 0x20
    const val SET_RACEIDLEMODEPARAMS = 0x21
    const val SET_DATETIME = 0x22
    const val SET_CPUTICKRATE = 0x25
    const val SET_SCREENERRORMODE = 0x27
    const val SET_RACESTARTINGPHYSICALADDRESS = 0x2C
    const val SET_RACEPARTICIPANT = 0x32
    const val SET_RACESTATUS = 0x33

    // SET_PM_DATA commands.
    const val SET_RACECONTROLPARAMS = 0x3E
    const val SET_SYNC_RACETICKTIME = 0xD7

    // Get commands.
    const val GET_INTERNALLOGMEMORY = 0x6A
    const val GET_CURRENT_WORKOUT_HASH = 0x72
    const val GET_FW_VERSION = 0x80
    const val GET_HW_ADDRESS = 0x82
    const val GET_TICK_TIMEBASE = 0x83
    const val GET_WORKOUTTYPE = 0x89
    const val GET_WORKOUTSTATE = 0x8D
    const val GET_RACEMODESTATUS = 0x98
    const val GET_INTERNALLOGPARAMS = 0x99
    const val GET_PRODUCTCONFIGURATION = 0x9A
    const val GET_CPUTICKRATE = 0x9D
    const val GET_ERGMACHINETYPE = 0xED

    // GET_PM_DATA commands.
    const val GET_WORKTIME = 0xA0
    const val GET_WORKDISTANCE = 0xA3
    const val GET_TOTAL_AVG_500MPACE = 0xAF
    const val GET_TOTAL_AVG_CALORIES = 0xB2
    const val GET_TOTAL_AVG_STROKERATE = 0xB5
    const val GET_LAST_SPLITTIME = 0xBA
    const val GET_LAST_SPLITDISTANCE = 0xBC
    const val GET_RACE_DATA = 0xC6

    // Data-field values.
    const val TICK_RATE_HIGH = 0x01

    /**
     * bytes never contains the wrapper; frame adds the wrapper once for each run of consecutive
     * commands that share it.
     */
    class Command(val wrapper: Int, val bytes: ByteArray)

    /**
     * Each data Int keeps only its low 8 bits, and the length byte counts data values, so
     * long(SET_PM_CFG, SET_RACETYPE, 2) gives bytes 09 01 02.
     */
    fun long(wrapper: Int, code: Int, vararg data: Int): Command {
        val h = byteArrayOf(code.toByte(), data.size.toByte())
        return Command(wrapper, h + data.map { it.toByte() }.toByteArray())
    }

    /**
     * Same layout as long, but takes prepared bytes so multi-byte big-endian fields can be passed
     * through unchanged.
     */
    private fun longBytes(wrapper: Int, code: Int, data: ByteArray): Command =
        Command(wrapper, byteArrayOf(code.toByte(), data.size.toByte()) + data)

    /**
     * Short commands carry only the code, with no length byte, as used by getConfig, getData and
     * latchTickTime.
     */
    fun short(wrapper: Int, code: Int): Command =
        Command(wrapper, byteArrayOf(code.toByte()))

    fun getConfig(code: Int): Command = short(GET_PM_CFG, code)

    fun getData(code: Int): Command = short(GET_PM_DATA, code)

    /** Sets the race operation type; see [Operation]. */
    fun operation(type: Int): Command = long(SET_PM_CFG, SET_RACEOPERATIONTYPE, type)

    fun cpuTickRate(rate: Int = TICK_RATE_HIGH): Command =
        long(SET_PM_CFG, SET_CPUTICKRATE, rate)

    /**
     * Sends a single data byte, 1 or 0.
     */
    fun screenErrorMode(enabled: Boolean): Command =
        long(SET_PM_CFG, SET_SCREENERRORMODE, if (enabled) 1 else 0)

    /**
     * type and value are each one byte; the Screen constants supply both, and a number such as 2
     * means different things depending on which argument it is in.
     */
    fun screen(type: Int, value: Int): Command = long(SET_PM_CFG, SET_SCREENSTATE, type, value)

    /** Doze and sleep timeouts in seconds. */
    fun idleModeParams(dozeSeconds: Int = 0xFFFF, sleepSeconds: Int = 300): Command =
        longBytes(
            SET_PM_CFG, SET_RACEIDLEMODEPARAMS,
            u16(dozeSeconds) + u16(sleepSeconds) + ByteArray(4) // remaining four bytes left 0
        )

    fun dateTime(
        year: Int,
        month: Int,
        day: Int,
        hour24: Int,
        minute: Int
    ): Command {
        // Maps 0 to 12, 13 to 1 and 12 to 12; the meridiem byte is 1 from hour 12 onward, so 13
        // gives 1 PM.
        val hour12 = (hour24 + 11) % 12 + 1
        val meridiem = if (hour24 >= 12) 1 else 0
        // Data order is hour, minute, meridiem, month, day, then the year as two bytes with the
        // high byte first.
        val data = byteArrayOf(hour12.toByte(), minute.toByte(), meridiem.toByte(), month.toByte(), day.toByte()) + u16(year)
        return longBytes(SET_PM_CFG, SET_DATETIME, data)
    }

    /** 32-bit hardware address followed by the 64-bit password, both big-endian. */
    fun authenticate(hardwareAddress: Long, password: Long): Command =
        longBytes(SET_PM_CFG, SET_AUTHENPASSWORD, u32(hardwareAddress) + u64(password))

    /**
     * Both values are single bytes.
     */
    fun laneSetup(physicalAddress: Int, lane: Int): Command =
        long(SET_PM_CFG, SET_RACELANESETUP, physicalAddress, lane)

    fun startingPhysicalAddress(address: Int): Command =
        long(SET_PM_CFG, SET_RACESTARTINGPHYSICALADDRESS, address)

    fun participant(physicalAddress: Int, name: String): Command {
        // Keeps at most 16 characters and turns any character outside printable ASCII 0x20..0x7E
        // into '?'.
        val ascii = name.take(16).map { c -> if (c.code in 0x20..0x7E) c.code.toByte() else '?'.code.toByte() }
        // Zero-pads the name to exactly 17 bytes, so at least one trailing zero always follows the
        // 16 or fewer name bytes.
        val data = (ascii + List(17 - ascii.size) { 0 }.map { 0.toByte() })
            .toByteArray()
            .let { padded -> ByteArray(17) { i -> if (i < padded.size) padded[i] else 0 } }
        // The data is one address byte plus 17 name bytes, so the length byte is 18.
        return longBytes(SET_PM_DATA, SET_RACEPARTICIPANT, byteArrayOf(physicalAddress.toByte()) + data)
    }

    /** 32-bit tick-rate units. */
    fun tickTime(ticks: Long): Command = longBytes(SET_PM_CFG, SET_TICKTIME, u32(ticks))

    /** Latches the race tick time. */
    fun latchTickTime(): Command = short(SET_PM_DATA, SET_SYNC_RACETICKTIME)

    /** Rest-to-work and undefined-rest seconds, then prompt and time-cap seconds. */
    fun controlParams(
        restToWorkSeconds: Int = 5,
        undefinedRestSeconds: Int = 0,
        promptSeconds: Long = 0,
        timeCapSeconds: Long = 0
    ): Command = longBytes(
        SET_PM_DATA, SET_RACECONTROLPARAMS,
        u16(restToWorkSeconds) + u16(undefinedRestSeconds) + u32(promptSeconds) + u32(timeCapSeconds)
    )

    /**
     * The single-byte builders below share the long layout: code, length 1, value.
     */
    fun raceType(type: Int): Command = long(SET_PM_CFG, SET_RACETYPE, type)

    fun workoutType(type: Int): Command = long(SET_PM_CFG, SET_WORKOUTTYPE, type)

    /** Identifier byte followed by a 32-bit amount. */
    fun workoutDuration(identifier: Int, amount: Long): Command =
        longBytes(SET_PM_CFG, SET_WORKOUTDURATION, byteArrayOf(identifier.toByte()) + u32(amount))

    fun splitDuration(identifier: Int, amount: Long): Command =
        longBytes(SET_PM_CFG, SET_SPLITDURATION, byteArrayOf(identifier.toByte()) + u32(amount))

    fun intervalType(type: Int): Command = long(SET_PM_CFG, SET_INTERVALTYPE, type)

    fun intervalCount(count: Int): Command = long(SET_PM_CFG, SET_WORKOUTINTERVALCOUNT, count)

    /** Converts a millisecond interval to ticks at the given tick rate. */
    fun ticks(ms: Long, ticksPerSecond: Int): Long = ms * ticksPerSecond / 1000

    /** Fixed sample/display/warning intervals in machine CPU ticks. */
    fun sampleTicks(ticks: Long): Command =
        longBytes(SET_PM_CFG, SET_RACEDATASAMPLETICKS, u32(ticks))

    /**
     * Ticks go out as a 32-bit big-endian value, as in sampleTicks.
     */
    fun displayTicks(ticks: Long): Command =
        longBytes(SET_PM_CFG, SET_RACESTATUSDISPLAYTICKS, u32(ticks))

    fun warningTicks(ticks: Long): Command =
        longBytes(SET_PM_CFG, SET_RACESTATUSWARNINGTICKS, u32(ticks))

    /**
     * Defaults to sending 1.
     */
    fun configureWorkout(enabled: Boolean = true): Command =
        long(SET_PM_CFG, CONFIGURE_WORKOUT, if (enabled) 1 else 0)

    /** startType: 0 = random, 1 = countdown, 2 = random with modified countdown, 3 = immediate,
     *  4 = wait for flywheel. */
    fun startParams(
        startType: Int,
        count: Int,
        readyTicks: Long,
        attentionTicks: Long,
        rowTicks: Long
    ): Command = longBytes(
        SET_PM_CFG, SET_RACESTARTPARAMS,
        byteArrayOf(startType.toByte(), count.toByte()) +
            u32(readyTicks) + u32(attentionTicks) + u32(rowTicks)
    )

    /**
     * Encoded by raceStatus as six bytes per slot: address byte, place byte, then delta as 32-bit
     * big-endian.
     */
    data class RacerStatus(val physicalAddress: Int, val place: Int, val delta: Long)

    /** Four racer slots (empty slots zero-filled), then team distance and mode. */
    fun raceStatus(racers: List<RacerStatus>, teamDistance: Long = 0, mode: Int = 0): Command {
        // Always four slots: a list shorter than four is filled with six zero bytes per missing
        // slot, and entries past the fourth are dropped, so data is 4*6 + 4 + 1 = 29 bytes.
        val data = (0 until 4).map { index ->
            racers.getOrNull(index)?.let {
                byteArrayOf(it.physicalAddress.toByte(), it.place.toByte()) + u32(it.delta)
            } ?: ByteArray(6)
        }.fold(ByteArray(0)) { acc, bytes -> acc + bytes } + u32(teamDistance) +
            byteArrayOf(mode.toByte())
        return longBytes(SET_PM_DATA, SET_RACESTATUS, data)
    }

    /**
     * The read length is clamped to 1..64, so 0 becomes 1 and 100 becomes 64; the address is sent
     * as 32-bit big-endian.
     */
    fun logMemory(address: Long, length: Int): Command =
        longBytes(GET_PM_DATA, GET_INTERNALLOGMEMORY, u32(address) + byteArrayOf(length.coerceIn(1, 64).toByte()))

    /**
     * Sent as a long command with one zero data byte rather than as a short command.
     */
    fun workoutHash(): Command = long(GET_PM_DATA, GET_CURRENT_WORKOUT_HASH, 0)

    /** Race operation types. */
    object Operation {
        const val DISABLE = 0
        const val ERGINIT = 3
        const val PHYADDRINIT = 4
        const val RACEWARMUP = 5
        const val RACEINIT = 6
        const val TIMESYNC = 7
        const val RACEWAITTOSTART = 8
        const val START = 9
        const val FALSESTART = 10
        const val TERMINATE = 11
        const val IDLE = 12
    }

    /**
     * Values match the startType codes that startParams documents.
     */
    object StartType {
        const val RANDOM = 0
        const val COUNTDOWN = 1
        const val RANDOM_MODIFIED = 2
        const val IMMEDIATE = 3
        const val WAIT_FOR_FLYWHEEL = 4
    }

    object Screen {
        const val TYPE_WORKOUT = 1
        const val TYPE_RACE = 2
        const val WORKOUT_TERMINATE = 2
        const val RACE_FALSE_START = 5
        const val RACE_TERMINATE = 6
        const val RACE_IDLE = 13
        const val RACE_TERMINATE_PRESERVE_RESULTS = 0x30
    }

    /** Builds one extended frame. Consecutive commands with the same wrapper share one wrapper block. */
    fun frame(commands: List<Command>, destination: Int = DEFAULT_SECONDARY, source: Int = HOST): ByteArray {
        val content = mutableListOf<Byte>()
        var index = 0
        // Only adjacent commands are merged, so wrappers A, B, A produce three wrapper blocks, not
        // two.
        while (index < commands.size) {
            val wrapper = commands[index].wrapper
            var data = ByteArray(0)
            while (index < commands.size && commands[index].wrapper == wrapper) {
                data += commands[index].bytes
                index++
            }
            content.add(wrapper.toByte())
            // The block length is the total byte count of the merged commands in the block.
            content.add(data.size.toByte())
            content.addAll(data.toList())
        }
        // The checksum is the XOR of the wrapper blocks only, taken before stuffing; destination
        // and source are not included.
        var checksum = 0
        for (b in content) checksum = checksum xor (b.toInt() and 0xFF)

        val out = mutableListOf<Byte>(EXTENDED_START.toByte())
        // Destination, source, content and checksum are all stuffed, so values F0..F3 never appear
        // between the start and stop bytes; a checksum of 0xF2 is sent as F3 02.
        for (b in listOf(destination.toByte(), source.toByte()) + content + checksum.toByte()) {
            stuff(out, b)
        }
        out.add(STOP.toByte())
        return out.toByteArray()
    }

    /**
     * Varargs form of frame with the same defaults.
     */
    fun frame(vararg commands: Command): ByteArray = frame(commands.toList())

    /** Link data length minus 7 when it is above 27; otherwise 20. */
    fun writeSize(linkDataLength: Int?): Int =
        linkDataLength?.takeIf { it > 27 }?.minus(7) ?: 20

    /**
     * Passes the frame to Csafe.chunks with the size from writeSize: a link length of 185 gives
     * 178 bytes, while null or 27 gives 20.
     */
    fun chunks(frame: ByteArray, linkDataLength: Int?): List<ByteArray> =
        Csafe.chunks(frame, writeSize(linkDataLength))

    private fun stuff(out: MutableList<Byte>, b: Byte) {
        // A byte in F0..F3 becomes STUFF followed by its offset from F0, so 0xF1 becomes F3 01;
        // all other bytes pass through.
        val v = b.toInt() and 0xFF
        if (v in EXTENDED_START..STUFF) {
            out.add(STUFF.toByte())
            out.add((v - EXTENDED_START).toByte())
        } else {
            out.add(b)
        }
    }

    /**
     * status is the first content byte of the reply; replies maps each command code to its reply
     * bytes.
     */
    data class Response(val status: Int, val replies: Map<Int, ByteArray>) {
        val frameStatus: Csafe.FrameStatus
            get() = when ((status shr 4) and 0x03) {
                0 -> Csafe.FrameStatus.OK
                1 -> Csafe.FrameStatus.REJECTED
                2 -> Csafe.FrameStatus.BAD
                else -> Csafe.FrameStatus.NOT_READY
            }

        /**
         * Returns null when the reply has no entry for that code.
         */
        operator fun get(code: Int): ByteArray? = replies[code]
    }

    fun parseResponse(frame: ByteArray): Response? {
        // Anything shorter than four bytes, or without a known start byte and a trailing STOP,
        // yields null.
        if (frame.size < 4) return null
        val start = frame[0].toInt() and 0xFF
        if (start != EXTENDED_START && start != STANDARD_START) return null
        if ((frame.last().toInt() and 0xFF) != STOP) return null
        val body = mutableListOf<Int>()
        var i = 1
        while (i < frame.size - 1) {
            val v = frame[i].toInt() and 0xFF
            // STUFF followed by a byte restores F0 plus that byte; a STUFF that sits just before
            // STOP has no following byte and is kept as is.
            if (v == STUFF && i + 1 < frame.size - 1) {
                body.add(EXTENDED_START + (frame[i + 1].toInt() and 0xFF))
                i += 2
            } else {
                body.add(v)
                i++
            }
        }
        // Standard frames carry no addresses, so only extended frames lose their first two bytes.
        val content = if (start == EXTENDED_START) body.drop(2) else body // drop dest + source
        // The last content byte is the checksum and must equal the XOR of all bytes before it; on
        // a mismatch, or with fewer than two bytes, the result is null.
        if (content.size < 2 || content.dropLast(1).fold(0) { a, b -> a xor b } != content.last()) return null
        val frameStatus = content[0]
        val replies = mutableMapOf<Int, ByteArray>()
        // Walks code, length, value triples; if a length runs past the end, the value is cut to
        // the bytes that remain.
        fun read(data: List<Int>, nested: Boolean) {
            var j = 0
            while (j + 1 < data.size) {
                val code = data[j]
                val len = data[j + 1]
                val value = data.subList(j + 2, minOf(j + 2 + len, data.size))
                // Only the top level descends, so wrappers and 0x1A are opened once and any codes
                // inside them are stored as plain replies.
                if (nested && code in setOf(SET_PM_CFG, SET_PM_DATA, GET_PM_CFG, GET_PM_DATA, 0x1A)) {
                    read(value, false) // wrapper echo -> descend
                } else {
                    // A repeated code overwrites the earlier entry, so only the last reply for
                    // each code is kept.
                    replies[code] = value.map { it.toByte() }.toByteArray()
                }
                j += 2 + len
            }
        }
        // The first byte is the status, so walking starts after it.
        read(content.drop(1), true)
        return Response(frameStatus, replies)
    }

    /**
     * Keeps the low 16 bits, high byte first: 300 becomes 01 2C.
     */
    internal fun u16(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())

    /**
     * Keeps the low 32 bits, high byte first: 0x12345678 becomes 12 34 56 78.
     */
    internal fun u32(v: Long) = byteArrayOf(
        (v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte()
    )

    /**
     * The high word comes first; ushr shifts in zeros, and the mask keeps only the low word.
     */
    internal fun u64(v: Long) = u32(v ushr 32) + u32(v and 0xFFFF_FFFFL)
}
