package app.caltetor.core.pm5

import java.util.Locale

/**
 * Pure parsers for the PM5 race-mode wire format. Pure functions, no BLE state.
 */
object Pm5RaceData {
    // Parsed race-mode status reply: serial, operation type, race state, battery, and an
    // optional tach-cable byte.
    data class RaceModeStatus(
        val serial: Long,
        val operationType: Int,
        val raceState: Int,
        val batteryPercent: Int,
        /** 0=OK, 0xFF=disabled. Null when the reply carries no such byte. */
        val tachCable: Int?,
    )

    /**
     * Ten bytes are the minimum because the battery byte sits at index 9.
     */
    fun raceModeStatus(b: ByteArray): RaceModeStatus? = if (b.size < 10) null else RaceModeStatus(
        serial = b.u32(0),
        operationType = b.u8(4),
        raceState = b.u8(5),
        batteryPercent = b.u8(9),
        // Only read byte 10 when the reply is actually longer than 10 bytes.
        tachCable = if (b.size > 10) b.u8(10) else null,
    )

    const val TACH_OK = 0
    const val TACH_DISABLED = 0xFF


    /**
     * Race-state values watched in [RaceData.raceState]: 2 = Rowing, 5 = EndWorkout,
     * 6 = Terminate, 7 = FalseStart.
     */
    const val RACESTATE_ROWING = 2
    const val RACESTATE_END_WORKOUT = 5
    const val RACESTATE_TERMINATE = 6
    const val RACESTATE_FALSESTART = 7

    const val RACESTARTSTATE_ROW = 6
    const val RACESTARTSTATE_FALSESTART = 7

    /**
     * Race data notification: at least 22 bytes, multi-byte fields big-endian. Distance
     * arrives in tenths of a meter and elapsed time in hundredths of a second.
     */
    data class RaceData(
        val tickTime: Long,
        val distanceMeters: Double,
        val paceCs: Int,
        val elapsedMs: Long,
        val strokeRate: Int,
        val raceState: Int,
        val batteryPercent: Int,
        val strokeState: Int,
        val rowing: Boolean,
        val epmStatus: Int,
        val operationType: Int,
        val startState: Int,
    ) {
        /**
         * Either field alone flags a false start.
         */
        val falseStart: Boolean get() = raceState == RACESTATE_FALSESTART || startState == RACESTARTSTATE_FALSESTART
        val finished: Boolean get() = raceState == RACESTATE_END_WORKOUT || raceState == RACESTATE_TERMINATE
    }

    fun raceData(b: ByteArray): RaceData? {
        if (b.size < 22) return null
        // Distance raw 12345 becomes 1234.5 m, and elapsed raw 6000 becomes 60000 ms.
        return RaceData(
            tickTime = b.u32(0),
            distanceMeters = b.u32(4) / 10.0,
            paceCs = b.u16(8),
            elapsedMs = b.u32(10) * 10L,
            strokeRate = b.u8(14),
            raceState = b.u8(15),
            batteryPercent = b.u8(16),
            strokeState = b.u8(17),
            rowing = b.u8(18) != 0,
            epmStatus = b.u8(19),
            operationType = b.u8(20),
            startState = b.u8(21),
        )
    }

    /**
     * Needs at least 4 bytes; any bytes past the fourth are ignored.
     */
    fun u32Reply(b: ByteArray?): Long? = b?.takeIf { it.size >= 4 }?.u32(0)

    /**
     * Raw 25 becomes 2500 ms; the factor is 100 here but 10 in workTimeMs.
     */
    fun lastSplitMs(b: ByteArray?): Long? = u32Reply(b)?.times(100)

    fun workTimeMs(b: ByteArray?): Long? = u32Reply(b)?.times(10)

    fun workDistanceMeters(b: ByteArray?): Double? = u32Reply(b)?.div(10.0)

    fun serial(b: ByteArray?): String? = u32Reply(b)?.toString()

    /** The big-endian 4-byte reply reinterpreted as float bits. */
    fun tickTimebase(b: ByteArray?): Float? =
        b?.takeIf { it.size >= 4 }?.u32(0)?.let { Float.fromBits(it.toInt()) }

    data class LoggedWorkout(val hash: String, val logAddress: Long, val size: Int, val ergModel: Int)

    data class LogParams(val address: Long, val length: Int)

    fun logParams(b: ByteArray?): LogParams? = b?.takeIf { it.size >= 6 }
        ?.let { LogParams(address = it.u32(0), length = it.u16(4)) }

    /**
     * Byte 0 = count of valid bytes that follow, clamped to what the reply actually holds.
     */
    fun logBlock(b: ByteArray?): ByteArray? {
        if (b == null || b.isEmpty()) return null
        // With 5 bytes and a count byte of 9, n = 4 and bytes 1..4 are returned; a count of 0
        // gives an empty array, not null.
        val n = minOf(b.u8(0), b.size - 1)
        return b.copyOfRange(1, 1 + n)
    }

    /** Hex of the first 8 bytes; null for an all-zero hash. */
    fun workoutHash(b: ByteArray?): String? {
        if (b == null || b.size < 8) return null
        val be = b.copyOfRange(0, 8)
        if (be.all { it == 0.toByte() }) return null
        return be.hex()
    }

    /**
     * The 8-byte hash is reversed before hex-encoding; log address and size are
     * little-endian.
     */
    fun loggedWorkout(b: ByteArray): LoggedWorkout? {
        if (b.size < 15) return null
        // Unlike workoutHash, the bytes are reversed first: 01 02 … 08 encodes as
        // "0807060504030201".
        val hash = b.copyOfRange(0, 8).reversedArray().hex()
        // Address and size are little-endian, so address bytes 00 10 00 00 give 4096.
        return LoggedWorkout(
            hash = hash,
            logAddress = b.u8(8).toLong() or (b.u8(9).toLong() shl 8) or
                (b.u8(10).toLong() shl 16) or (b.u8(11).toLong() shl 24),
            size = b.u8(12) or (b.u8(13) shl 8),
            ergModel = b.u8(14),
        )
    }

    private fun ByteArray.u8(i: Int): Int = this[i].toInt() and 0xFF
    /**
     * Big-endian, so 01 2C gives 300.
     */
    private fun ByteArray.u16(i: Int): Int = (u8(i) shl 8) or u8(i + 1)
    /**
     * Widened to Long so a value with the top bit set stays positive: FF FF FF FF gives
     * 4294967295, not -1.
     */
    private fun ByteArray.u32(i: Int): Long =
        (u8(i).toLong() shl 24) or (u8(i + 1).toLong() shl 16) or (u8(i + 2).toLong() shl 8) or u8(i + 3).toLong()

    private fun ByteArray.hex(): String =
        joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }.uppercase(Locale.ROOT)
}
