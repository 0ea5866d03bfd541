// Stand-in for one or more PM5 rowing monitors on a CSAFE chain, reached through a USB HID port.
// It answers the CSAFE frames that pm5 sends with replies computed from each monitor's own
// state: serial, firmware, chain address, race settings, a simulated rower that advances while
// racing, and the workout it logs when the race ends. Compiled with pm5's tests only.
package app.caltetor.stubs.pm5

import app.caltetor.core.pm5.usb.HidPort
import app.caltetor.core.pm5.usb.Pm5HidReports
import java.security.MessageDigest
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * The chain behind one USB port. The first erg is the one on the cable: it answers frames with
 * no address and frames for the default address 0xFD. Every erg answers at the chain address it
 * took; a broadcast (0xFF) reaches every erg and none answers it. Time is read from [clock].
 */
internal class Pm5Chain(
    val ergs: List<Erg>,
    private val clock: () -> Long = System::currentTimeMillis,
    private val layout: Pm5HidReports.Layout = Pm5HidReports.SPEC,
) : HidPort {
    /** Input reports waiting to be read, report ID first. */
    private val inbox = ArrayDeque<ByteArray>()
    private var error: String? = null

    /** Someone switches on erg [index] while an address is on offer: it takes that address. */
    fun switchOn(index: Int) {
        val address = ergs[index].offered ?: return
        ergs.forEach { if (it.address == address) it.address = null }
        ergs[index].address = address
        ergs.forEach { it.offered = null }
    }

    override fun layout(): Pm5HidReports.Layout = layout

    override fun write(reportId: Int, payload: ByteArray): Int {
        val report = layout.output.firstOrNull { it.id == reportId }
        if (report == null || payload.size != report.size) {
            error = "no output report $reportId of ${payload.size} bytes"
            return -1
        }
        val bytes = payload.map { it.toInt() and 0xFF }
        val start = bytes.indexOfFirst { it == EXTENDED_START || it == STANDARD_START }
        val stop = bytes.indexOf(STOP)
        if (start < 0 || stop < start) return payload.size
        val extended = bytes[start] == EXTENDED_START
        val body = unstuff(bytes.subList(start + 1, stop))
        val destination = if (extended) body.getOrNull(0) ?: return payload.size else DEFAULT
        val content = if (extended) body.drop(2) else body
        val now = clock()
        val targets = when (destination) {
            BROADCAST -> ergs
            DEFAULT -> listOf(ergs.first())
            else -> ergs.filter { it.address == destination }
        }
        val checked = content.size >= 2 && content.dropLast(1).fold(0) { a, b -> a xor b } == content.last()
        for (erg in targets) {
            val reply = if (checked) erg.handle(content.dropLast(1), now) else erg.status(STATUS_BAD, now)
            if (destination != BROADCAST) queue(frame(reply, if (extended) erg.address ?: DEFAULT else null))
        }
        return payload.size
    }

    override fun read(buffer: ByteArray, timeoutMs: Int): Int {
        // Replies are made when a frame is written, so an empty inbox stays empty: time out at once.
        val report = inbox.removeFirstOrNull() ?: return 0
        report.copyInto(buffer)
        return report.size
    }

    override fun lastError(): String? = error

    /** Nothing to release. */
    override fun close() = Unit

    /** The reply in the smallest input report it fits, or over several of the largest. */
    private fun queue(frame: ByteArray) {
        val report = layout.input.sortedBy { it.size }.firstOrNull { it.size >= frame.size }
            ?: layout.input.maxBy { it.size }
        for (at in frame.indices step report.size) {
            val part = frame.copyOfRange(at, minOf(at + report.size, frame.size)).copyOf(report.size)
            inbox.addLast(byteArrayOf(report.id.toByte()) + part)
        }
    }

    private fun frame(content: List<Int>, source: Int?): ByteArray {
        val out = mutableListOf(if (source == null) STANDARD_START else EXTENDED_START)
        val route = if (source == null) emptyList() else listOf(HOST, source)
        for (b in route + content + content.fold(0) { a, b -> a xor b }) {
            if (b in EXTENDED_START..STUFF) out += listOf(STUFF, b - EXTENDED_START) else out += b
        }
        out += STOP
        return ByteArray(out.size) { out[it].toByte() }
    }

    private fun unstuff(bytes: List<Int>): List<Int> {
        val out = mutableListOf<Int>()
        var i = 0
        while (i < bytes.size) {
            if (bytes[i] == STUFF && i + 1 < bytes.size) out += EXTENDED_START + bytes[++i] else out += bytes[i]
            i++
        }
        return out
    }

    /**
     * One PM5 with its rower. The rower starts at [metersPerSecond] and loses [fadePerSecond] of
     * it every second, at a steady [strokeRate]. [machineType] is the erg machine type code.
     */
    class Erg(
        val serial: Long,
        val firmware: String = "210.25",
        val machineType: Int = 0,
        var address: Int? = null,
        val metersPerSecond: Double = 5.0,
        val fadePerSecond: Double = 0.004,
        val strokeRate: Int = 30,
    ) {
        /** The chain address this erg takes when switched on, while numbering is open. */
        var offered: Int? = null
        private var startingAddress = 1
        private var operation = 0
        private var tickRate = 0
        private var toggle = false

        private var workoutType = 0
        private var durationUnit = TIME
        private var durationAmount = 0L
        private var splitUnit = TIME
        private var splitAmount = 0L
        private var startTicks = 0L
        private var tickZeroMs = 0L

        /** Erg clock time at which the rower starts; null until started. */
        private var rowAtMs: Long? = null
        /** Elapsed ms at which a false start or a terminate stopped the row. */
        private var stoppedMs: Double? = null
        private var falseStart = false
        private var terminated = false
        private var logged = false
        private val log = mutableListOf<Byte>()
        private var lastLog = 0L to 0
        private var hash = ByteArray(8)

        /** Runs the command blocks of one frame; returns the reply content (status, blocks). */
        internal fun handle(content: List<Int>, now: Long): List<Int> {
            settle(now)
            val blocks = mutableListOf<Int>()
            var i = 0
            while (i + 1 < content.size) {
                val wrapper = content[i]
                val data = content.subList(i + 2, minOf(i + 2 + content[i + 1], content.size))
                i += 2 + content[i + 1]
                val replies = mutableListOf<Int>()
                var j = 0
                while (j < data.size) {
                    val code = data[j]
                    // Codes from 0x80 are short commands: no length, no data.
                    val args = if (code >= 0x80) emptyList() else data.drop(j + 2).take(data[j + 1])
                    j += if (code >= 0x80) 1 else 2 + args.size
                    val answer = command(wrapper, code, args, now) ?: return status(STATUS_REJECTED, now)
                    replies += listOf(code, answer.size) + answer.map { it.toInt() and 0xFF }
                }
                blocks += listOf(wrapper, replies.size) + replies
            }
            return status(0, now) + blocks
        }

        internal fun status(frameStatus: Int, now: Long): List<Int> {
            toggle = !toggle
            val state = if (rowing(now)) 5 else 1
            return listOf((if (toggle) 0x80 else 0) or (frameStatus shl 4) or state)
        }

        /** The reply data of one command, or null for a command this erg does not know. */
        private fun command(wrapper: Int, code: Int, a: List<Int>, now: Long): ByteArray? = when (wrapper to code) {
            SET_CFG to 0x01 -> none { workoutType = a[0] }
            SET_CFG to 0x03 -> none { durationUnit = a[0]; durationAmount = u32(a, 1) }
            SET_CFG to 0x05 -> none { splitUnit = a[0]; splitAmount = u32(a, 1) }
            SET_CFG to 0x0D -> none { startTicks = u32(a, 2) + u32(a, 6) + u32(a, 10) }
            SET_CFG to 0x13 -> none { screen(a[0], a[1], now) }
            SET_CFG to 0x1B -> none { tickZeroMs = now - u32(a, 0) * 1000 / TICKS_PER_SECOND }
            SET_CFG to 0x1E -> none { operation(a[0], now) }
            SET_CFG to 0x25 -> none { tickRate = a[0] }
            SET_CFG to 0x2C -> none { startingAddress = a[0] }
            // Race type, lane, interval, rest, pace, tick intervals, idle, date, error mode, configure.
            in SET_CFG.acks(0x04, 0x06, 0x09, 0x0B, 0x14, 0x17, 0x18, 0x1D, 0x1F, 0x20, 0x21, 0x22, 0x27) ->
                ByteArray(0)
            // Participant, race status, control params, latch of the tick time.
            in SET_DATA.acks(0x32, 0x33, 0x3E, 0xD7) -> ByteArray(0)
            GET_CFG to 0x80 -> firmware.toByteArray(Charsets.US_ASCII) + 0.toByte()
            GET_CFG to 0x82 -> u32(serial)
            GET_CFG to 0x83 -> u32(TICKS_PER_SECOND.toFloat().toRawBits().toLong())
            GET_CFG to 0x89 -> byteArrayOf(workoutType.toByte())
            GET_CFG to 0x8D -> byteArrayOf((if (finished(now)) 10 else if (rowing(now)) 1 else 0).toByte())
            GET_CFG to 0x99 -> u32(lastLog.first) + u32(lastLog.second.toLong()).copyOfRange(2, 4)
            GET_CFG to 0x9A -> byteArrayOf(machineType.toByte())
            GET_CFG to 0x9D -> byteArrayOf(tickRate.toByte())
            GET_CFG to 0xED -> byteArrayOf(machineType.toByte())
            GET_DATA to 0x6A -> logMemory(u32(a, 0), a[4])
            GET_DATA to 0x72 -> hash
            GET_DATA to 0xA0 -> u32((elapsed(now) / 10).roundToLong())
            GET_DATA to 0xA3 -> u32((meters(elapsed(now)) * 10).roundToLong())
            GET_DATA to 0xAF -> u32(averagePaceCs(now))
            GET_DATA to 0xB2 -> u32(calories(elapsed(now)).toLong())
            // Stroke rate is the fixed strokeRate whenever time has elapsed, while a real PM5
            // measures it from each stroke.
            GET_DATA to 0xB5 -> byteArrayOf((if (elapsed(now) > 0) strokeRate else 0).toByte())
            GET_DATA to 0xBA -> u32(lastSplit(now).first)
            GET_DATA to 0xBC -> u32(lastSplit(now).second)
            GET_DATA to 0xC6 -> raceData(now)
            else -> null
        }

        private fun operation(op: Int, now: Long) {
            operation = op
            when (op) {
                OP_PHYADDRINIT -> offered = startingAddress
                OP_RACEINIT -> reset()
                OP_START -> rowAtMs = now + startTicks * 1000 / TICKS_PER_SECOND
                OP_FALSESTART -> { falseStart = true; stop(now) }
                OP_TERMINATE -> stop(now)
            }
        }

        private fun screen(type: Int, value: Int, now: Long) {
            when (type to value) {
                // The erg's own workout, set up and ready: the rower starts it at once.
                1 to 1 -> { reset(); rowAtMs = now }
                1 to 2, 2 to 6, 2 to 48 -> stop(now)
            }
        }

        private fun reset() {
            rowAtMs = null; stoppedMs = null; falseStart = false; terminated = false; logged = false
        }

        private fun stop(now: Long) {
            if (rowAtMs != null && stoppedMs == null && !finished(now)) {
                stoppedMs = elapsed(now)
                terminated = true
            }
            settle(now)
        }

        /** Logs the workout once it has ended with time on it. */
        private fun settle(now: Long) {
            if (logged || !finished(now) || elapsed(now) <= 0) return
            logged = true
            val e = elapsed(now)
            val splits = splitEnds(e)
            val record = byteArrayOf(workoutType.toByte()) + u32((e / 10).roundToLong()) +
                u32((meters(e) * 10).roundToLong()) + u32(calories(e).toLong()) +
                byteArrayOf(strokeRate.toByte(), (splits.size - 1).toByte()) +
                splits.zipWithNext().fold(ByteArray(0)) { acc, (s, t) ->
                    acc + u32(((t - s) / 100).roundToLong()) +
                        u32((meters(t) - meters(s)).roundToLong()).copyOfRange(2, 4)
                }
            lastLog = LOG_BASE + log.size to record.size
            log += record.toList()
            hash = MessageDigest.getInstance("SHA-256").digest(u32(serial) + record).copyOf(8)
        }

        private fun logMemory(address: Long, length: Int): ByteArray {
            val from = (address - LOG_BASE).toInt().coerceIn(0, log.size)
            val bytes = log.subList(from, minOf(from + length, log.size)).toByteArray()
            return byteArrayOf(bytes.size.toByte()) + bytes
        }

        private fun raceData(now: Long): ByteArray {
            val e = elapsed(now)
            val state = when {
                falseStart -> 7
                finished(now) -> if (terminated) 6 else 5
                rowing(now) -> 2
                else -> 0
            }
            val rowingNow = rowing(now) && !finished(now)
            val pace = if (rowingNow) (500 / speed(e) * 100).roundToLong() else 0L
            return u32((now - tickZeroMs) * TICKS_PER_SECOND / 1000) + u32((meters(e) * 10).roundToLong()) +
                u32(pace).copyOfRange(2, 4) + u32((e / 10).roundToLong()) +
                byteArrayOf(
                    (if (rowingNow) strokeRate else 0).toByte(), state.toByte(), BATTERY.toByte(),
                    (if (rowingNow) 1 else 0).toByte(), (if (rowingNow) 1 else 0).toByte(), 0,
                    operation.toByte(), (if (falseStart) 7 else if (rowing(now)) 6 else 0).toByte(),
                )
        }

        private fun rowing(now: Long): Boolean = rowAtMs?.let { now >= it } == true

        /** Elapsed row time in ms, held at the end of the workout or where it was stopped. */
        private fun elapsed(now: Long): Double {
            val row = rowAtMs ?: return 0.0
            val e = (now - row).coerceAtLeast(0).toDouble()
            return minOf(e, stoppedMs ?: Double.MAX_VALUE, workoutEnd() ?: Double.MAX_VALUE)
        }

        private fun finished(now: Long): Boolean {
            val row = rowAtMs ?: return false
            return stoppedMs != null || workoutEnd()?.let { now - row >= it } == true
        }

        private fun workoutEnd(): Double? =
            if (durationAmount > 0) elapsedFor(durationUnit, durationAmount.toDouble()) else null

        /**
         * Speed falls in a straight line from metersPerSecond, unlike a real row, whose speed
         * rises and falls with each stroke.
         */
        private fun speed(e: Double): Double = (metersPerSecond - fadePerSecond * e / 1000).coerceAtLeast(0.0)

        private fun meters(e: Double): Double {
            val s = minOf(e / 1000, metersPerSecond / fadePerSecond)
            return metersPerSecond * s - fadePerSecond * s * s / 2
        }

        /** From the average power of the row so far (watts = 2.8 v³). */
        private fun calories(e: Double): Int {
            if (e <= 0) return 0
            val v = meters(e) / (e / 1000)
            return ((4 * 0.8604 * 2.8 * v * v * v + 300) * e / 3_600_000).toInt()
        }

        private fun averagePaceCs(now: Long): Long {
            val e = elapsed(now)
            return if (meters(e) > 0) (e / 10 * 500 / meters(e)).roundToLong() else 0
        }

        /** How far the row is after [e] ms, in a duration unit: hundredths, calories or meters. */
        private fun amount(unit: Int, e: Double): Double = when (unit) {
            DISTANCE -> meters(e)
            CALORIES -> calories(e).toDouble()
            else -> e / 10
        }

        /** The first elapsed ms at which the row reaches [target] in [unit]; null if never. */
        private fun elapsedFor(unit: Int, target: Double): Double? {
            if (unit == TIME) return target * 10
            var high = metersPerSecond / fadePerSecond * 1000
            if (amount(unit, high) < target) return null
            var low = 0.0
            repeat(60) {
                val mid = (low + high) / 2
                if (amount(unit, mid) >= target) high = mid else low = mid
            }
            return high
        }

        /** The elapsed ms at which each split so far ended, starting from 0. */
        private fun splitEnds(e: Double): List<Double> {
            if (splitAmount <= 0) return listOf(0.0)
            val whole = floor(amount(splitUnit, e) / splitAmount + 1e-6).toInt()
            val ends = (1..whole).mapNotNull { elapsedFor(splitUnit, it * splitAmount.toDouble()) }
            val last = ends.lastOrNull() ?: 0.0
            // The short split at the end of a workout that the split size does not divide.
            return listOf(0.0) + ends + if (e - last > 1.0 && workoutEnd() == e) listOf(e) else emptyList()
        }

        /** The last finished split: its time in tenths of a second and its meters. */
        private fun lastSplit(now: Long): Pair<Long, Long> {
            val ends = splitEnds(elapsed(now))
            if (ends.size < 2) return 0L to 0L
            val (from, to) = ends[ends.size - 2] to ends.last()
            return ((to - from) / 100).roundToLong() to (meters(to) - meters(from)).roundToLong()
        }

        private inline fun none(block: () -> Unit): ByteArray {
            block()
            return ByteArray(0)
        }

        private fun Int.acks(vararg codes: Int): List<Pair<Int, Int>> = codes.map { this to it }

        private fun u32(a: List<Int>, at: Int): Long =
            (0 until 4).fold(0L) { v, k -> (v shl 8) or (a.getOrElse(at + k) { 0 }.toLong()) }
    }

    private companion object {
        const val EXTENDED_START = 0xF0
        const val STANDARD_START = 0xF1
        const val STOP = 0xF2
        const val STUFF = 0xF3
        const val HOST = 0
        const val DEFAULT = 0xFD
        const val BROADCAST = 0xFF
        const val STATUS_REJECTED = 1
        const val STATUS_BAD = 2

        const val SET_CFG = 0x76
        const val SET_DATA = 0x77
        const val GET_CFG = 0x7E
        const val GET_DATA = 0x7F

        const val OP_PHYADDRINIT = 4
        const val OP_RACEINIT = 6
        const val OP_START = 9
        const val OP_FALSESTART = 10
        const val OP_TERMINATE = 11

        // Duration units: hundredths of a second, calories, meters.
        const val TIME = 0x00
        const val CALORIES = 0x40
        const val DISTANCE = 0x80

        const val TICKS_PER_SECOND = 1000L
        /**
         * The battery level in race data is always 90, where a real PM5 reports its actual charge.
         */
        const val BATTERY = 90
        const val LOG_BASE = 0x1000L

        fun u32(v: Long) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
    }
}
