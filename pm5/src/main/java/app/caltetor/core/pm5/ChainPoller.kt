/*
 * Polls each lane in turn, in ascending lane number, once per round. It counts each lane's
 * consecutive null replies in shared state, and round numbering is shared too. A lane reaching
 * missLimit misses is skipped except on every retryEvery-th round. run repeats rounds paced by
 * intervalMs, and the companion checks whether a lane count fits within MAX_LANE_GAP_MS.
 */
package app.caltetor.core.pm5

class ChainPoller(
    private val clock: Pm5Race.Io,
    private val lanes: () -> List<Lane>,
    val intervalMs: Long = 500L,
    val missLimit: Int = 3,
    val retryEvery: Int = 5
) {
    constructor(
        clock: Pm5Race.Io,
        lanes: List<Lane>,
        intervalMs: Long = 500L,
        missLimit: Int = 3,
        retryEvery: Int = 5
    ) : this(clock, { lanes }, intervalMs, missLimit, retryEvery)

    class Lane(val lane: Int, val poll: suspend () -> Pm5Race.Sample?)

    data class Round(
        val number: Long,
        val startedMs: Long,
        val tookMs: Long,
        val polled: List<Int>,
        val silent: Set<Int>
    )

    private val misses = mutableMapOf<Int, Int>()
    /**
     * Recomputed on every read from the miss counts, so it reflects the latest round.
     */
    val silent: Set<Int> get() = misses.filterValues { it >= missLimit }.keys
    private var roundNumber = 0L

    suspend fun round(onSample: (lane: Int, sample: Pm5Race.Sample?) -> Unit): Round {
        val started = clock.nowMs()
        // Numbering starts at 0, so with retryEvery 5, rounds 0, 5 and 10 also poll silent lanes.
        val number = roundNumber++
        val polled = mutableListOf<Int>()
        for (l in lanes().sortedBy { it.lane }) {
            val missed = misses[l.lane] ?: 0
            // Silent lanes are only retried every retryEvery rounds.
            if (missed >= missLimit && number % retryEvery != 0L) continue
            polled.add(l.lane)
            val s = l.poll()
            // Any non-null sample resets the count, so a silent lane rejoins at its first reply.
            misses[l.lane] = if (s == null) missed + 1 else 0
            onSample(l.lane, s)
        }
        return Round(number, started, clock.nowMs() - started, polled, silent)
    }

    suspend fun run(
        keepGoing: () -> Boolean,
        onRound: (Round) -> Unit = {},
        onSample: (lane: Int, sample: Pm5Race.Sample?) -> Unit
    ) {
        while (keepGoing()) {
            val r = round(onSample)
            onRound(r)
            val next = r.startedMs + intervalMs
            // Pacing counts from the round's start: start 1000 and interval 500 wait until 1500.
            // An overrunning round lets the next one start at once.
            if (clock.nowMs() < next) clock.waitUntil(next)
        }
    }

    companion object {
        const val MAX_LANE_GAP_MS: Long = 1000L
        /**
         * 8 ergs at 120 ms take 960 ms, which fits; maxErgs(120.0) is 8.
         */
        fun roundFits(ergs: Int, exchangeMs: Double): Boolean = ergs * exchangeMs <= MAX_LANE_GAP_MS
        fun maxErgs(exchangeMs: Double): Int =
            if (exchangeMs <= 0.0) Int.MAX_VALUE else (MAX_LANE_GAP_MS / exchangeMs).toInt()
    }
}
