/*
 * Each payload is routed on the characteristic string to one branch. That branch reads fixed byte
 * offsets through the u8/u16/u24 helpers and builds one notification. A frame too short for its
 * branch throws inside runCatching, so the whole call returns null rather than a partial result.
 * The object holds no state, so calls can come in any order. machine, pacePer500 and toNewtons are
 * separate helpers whose results callers can combine, such as passing the machine name to
 * pacePer500.
 */
package app.caltetor.core.pm5

/**
 * Decodes PM5 notify characteristic payloads (little-endian 1/2/3-byte fields) into
 * [Pm5Notification]s, picked by the characteristic's UUID. Stroke forces are converted from lbf to
 * newtons; heart rates outside 1..254 become null. Malformed or unknown frames yield null instead of
 * throwing.
 */
object Pm5Parser {

    /**
     * Used both by toNewtons and by the stroke-force fields in parse.
     */
    private const val LBF_TO_NEWTON = 4.448222

    /**
     * For example, 130 and 225 give skierg, 200 gives bikeerg, and 224 and 0 give rower, so the
     * default machineType of 0 maps to rower.
     */
    fun machine(machineType: Int): String = when (machineType) {
        in 128 until 192, 225 -> "skierg"
        in 192 until 224, 226 -> "bikeerg"
        else -> "rower"
    }

    /** PM5 pace seconds -> comparable 500m pace (bikeerg pace is halved). */
    fun pacePer500(machine: String?, paceSeconds: Double): Double =
        if (machine == "bikeerg") paceSeconds / 2.0 else paceSeconds

    /** lbf force-curve points -> newtons. */
    fun toNewtons(pointsLbf: List<Int>): List<Int> = pointsLbf.map { (it * LBF_TO_NEWTON).toInt() }

    /**
     * The when matches on the lowercased string, so only lowercase constants in Pm5Uuids can
     * match.
     */
    fun parse(characteristic: String, b: ByteArray): Pm5Notification? = runCatching {
        when (characteristic.lowercase()) {
            // For example, the first three bytes 0x10 0x27 0x00 give 10000, which becomes 100.0
            // elapsed seconds.
            Pm5Uuids.GENERAL_STATUS -> Pm5Notification.GeneralStatus(
                u24(b, 0) / 100.0,
                u24(b, 3) / 10.0,
                u8(b, 6),
                u8(b, 7),
                u8(b, 8),
                u8(b, 9),
                u8(b, 10),
                u24(b, 11),
                u24(b, 14),
                u8(b, 17),
                u8(b, 18),
            )
            Pm5Uuids.ADDITIONAL_STATUS_1 -> {
                // Byte 16 is optional: a 16-byte frame still parses, with
                // machineType set to 0.
                Pm5Notification.AdditionalStatus1(
                    elapsedSeconds = u24(b, 0) / 100.0,
                    speedMetersPerSecond = u16(b, 3) / 1000.0,
                    strokeRate = u8(b, 5),
                    heartRate = hr(u8(b, 6)),
                    currentPaceSeconds = u16(b, 7) / 100.0,
                    averagePaceSeconds = u16(b, 9) / 100.0,
                    restDistanceMeters = u16(b, 11),
                    restTimeSeconds = u24(b, 13) / 100.0,
                    machineType = if (b.size > 16) u8(b, 16) else 0,
                )
            }
            // The last u24 at offset 17 needs at least 20 bytes, or the result is null.
            Pm5Uuids.ADDITIONAL_STATUS_2 -> Pm5Notification.AdditionalStatus2(
                elapsedSeconds = u24(b, 0) / 100.0,
                intervalCount = u8(b, 3),
                averagePower = u16(b, 4),
                totalCalories = u16(b, 6),
                splitAveragePaceSeconds = u16(b, 8) / 100.0,
                splitAveragePower = u16(b, 10),
                splitAverageCalories = u16(b, 12),
                lastSplitTimeSeconds = u24(b, 14) / 10.0,
                lastSplitDistanceMeters = u24(b, 17),
            )
            // Forces arrive in tenths of lbf, so a raw 1000 becomes 100.0 lbf times 4.448222,
            // which is 444.8222 N. The frame needs 20 bytes.
            Pm5Uuids.STROKE_DATA -> Pm5Notification.StrokeData(
                elapsedSeconds = u24(b, 0) / 100.0,
                distanceMeters = u24(b, 3) / 10.0,
                driveLengthMeters = u8(b, 6) / 100.0,
                driveTimeSeconds = u8(b, 7) / 100.0,
                recoveryTimeSeconds = u16(b, 8) / 100.0,
                strokeDistanceMeters = u16(b, 10) / 100.0,
                peakForceNewtons = u16(b, 12) / 10.0 * LBF_TO_NEWTON,
                averageForceNewtons = u16(b, 14) / 10.0 * LBF_TO_NEWTON,
                workPerStrokeJoules = u16(b, 16) / 10.0,
                strokeCount = u16(b, 18),
            )
            // The frame needs at least 15 bytes, up to the u24 at offset 12.
            Pm5Uuids.ADDITIONAL_STROKE_DATA -> Pm5Notification.AdditionalStrokeData(
                elapsedSeconds = u24(b, 0) / 100.0,
                strokePower = u16(b, 3),
                strokeCaloriesPerHour = u16(b, 5),
                strokeCount = u16(b, 7),
                projectedWorkSeconds = u24(b, 9),
                projectedWorkMeters = u24(b, 12),
            )
            // The frame needs at least 18 bytes, up to splitNumber at offset 17.
            Pm5Uuids.SPLIT_INTERVAL_DATA -> Pm5Notification.SplitIntervalData(
                elapsedSeconds = u24(b, 0) / 100.0,
                distanceMeters = u24(b, 3) / 10.0,
                splitTimeSeconds = u24(b, 6) / 10.0,
                splitDistanceMeters = u24(b, 9),
                restTimeSeconds = u16(b, 12),
                restDistanceMeters = u16(b, 14),
                splitType = u8(b, 16),
                splitNumber = u8(b, 17),
            )
            // The last field is optional, as in ADDITIONAL_STATUS_1: an 18-byte frame gives 0 for
            // it.
            Pm5Uuids.ADDITIONAL_SPLIT_INTERVAL_DATA -> Pm5Notification.AdditionalSplitIntervalData(
                u24(b, 0) / 100.0,
                u8(b, 3),
                hr(u8(b, 4)),
                hr(u8(b, 5)),
                u16(b, 6) / 10.0,
                u16(b, 8),
                u16(b, 10),
                u16(b, 12) / 1000.0,
                u16(b, 14),
                u8(b, 16),
                u8(b, 17),
                if (b.size > 18) u8(b, 18) else 0,
            )
            // Reading starts at offset 4, so bytes 0 to 3 are ignored. Heart rates pass through
            // hr, so 0 or 255 become null.
            Pm5Uuids.END_OF_WORKOUT -> Pm5Notification.EndOfWorkout(
                u24(b, 4) / 100.0,
                u24(b, 7) / 10.0,
                u8(b, 10),
                hr(u8(b, 11)),
                hr(u8(b, 12)),
                hr(u8(b, 13)),
                hr(u8(b, 14)),
                u8(b, 15),
                hr(u8(b, 16)),
                u8(b, 17),
                u16(b, 18) / 10.0,
            )
            // Offsets also start at 4 here. The u16 at 17 needs a frame of at least 19 bytes.
            Pm5Uuids.ADDITIONAL_END_OF_WORKOUT -> Pm5Notification.AdditionalEndOfWorkout(
                splitType = u8(b, 4),
                splitSize = u16(b, 5),
                splitCount = u8(b, 7),
                totalCalories = u16(b, 8),
                watts = u16(b, 10),
                totalRestDistanceMeters = u24(b, 12),
                intervalRestTimeSeconds = u16(b, 15),
                averageCaloriesPerHour = u16(b, 17),
            )
            Pm5Uuids.FORCE_CURVE -> {
                val header = u8(b, 0)
                // low nibble: number of 16-bit points in this packet; high nibble goes to the packet
                val dataPoints = header and 0x0F
                val sequence = u8(b, 1)
                // For example, header 0x35 asks for 5 points from bytes 2 to 11, and the high
                // nibble passed on is 3. If the frame is shorter than 2 + 2 × points, the whole
                // parse returns null.
                val newPoints = (0 until dataPoints).map { u16(b, 2 + it * 2) }
                Pm5Notification.ForceCurvePacket(header shr 4, sequence, newPoints)
            }
            else -> null
        }
    }.getOrNull()

    /**
     * The mask turns the signed byte into 0..255, so byte -1 reads as 255.
     */
    private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234, which is 4660.
     */
    private fun u16(b: ByteArray, i: Int) = u8(b, i) or (u8(b, i + 1) shl 8)
    private fun u24(b: ByteArray, i: Int) = u16(b, i) or (u8(b, i + 2) shl 16)
    /**
     * Only 0 and 255 drop to null, since u8 never yields anything outside 0..255.
     */
    private fun hr(v: Int) = v.takeIf { it in 1..254 }
}
