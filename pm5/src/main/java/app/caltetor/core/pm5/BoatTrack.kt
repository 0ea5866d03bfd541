/*
 * Stores one boat's elapsed-time and distance samples in two parallel lists kept at equal length
 * and interpolates distance between them; the companion compares two tracks and converts between
 * pace, power and distance.
 */
package app.caltetor.core.pm5

/**
 * Elapsed-time / distance samples of one boat. Samples whose time does not increase are dropped,
 * so the times stay sorted for lookups.
 */
class BoatTrack {
    private val times = ArrayList<Double>()
    private val metres = ArrayList<Double>()

    val elapsed: Double?
        get() {
            return times.lastOrNull()
        }

    val distance: Double?
        get() {
            return metres.lastOrNull()
        }

    fun add(
        elapsedSeconds: Double,
        distanceMeters: Double,
    ) {
        val last = times.lastOrNull()
        if (last != null && elapsedSeconds <= last) return
        times.add(elapsedSeconds)
        metres.add(distanceMeters)
    }

    /** Interpolated distance at elapsed-time [t]; null outside the covered range. */
    fun distanceAt(t: Double): Double? {
        if (times.isEmpty() || t < times.first() || t > times.last()) return null
        val idx = times.binarySearch(t)
        if (idx >= 0) return metres[idx]
        // A negative binarySearch result is minus the insertion point minus one, so hi is the
        // first larger time; the range check keeps lo and hi in bounds. Example: times [0, 10], t
        // = 4 gives hi = 1, lo = 0, so distance is d0 plus 0.4 of the difference.
        val hi = -idx - 1
        val lo = hi - 1
        val (t0, t1) = times[lo] to times[hi]
        val (d0, d1) = metres[lo] to metres[hi]
        return d0 + (d1 - d0) * (t - t0) / (t1 - t0)
    }

    companion object {
        fun gapMeters(
            me: BoatTrack,
            other: BoatTrack,
        ): Double? {
            val my = me.elapsed ?: return null
            val their = other.elapsed ?: return null
            // Both tracks cover the earlier latest time; a positive result means the other boat is
            // ahead.
            val t = minOf(my, their)
            val mine = me.distanceAt(t) ?: return null
            val theirs = other.distanceAt(t) ?: return null
            return theirs - mine
        }

        fun gapSeconds(
            gapMeters: Double,
            paceSeconds: Double,
            paceMeters: Int,
        ): Double? = if (paceSeconds > 0) gapMeters * paceSeconds / paceMeters else null

        /**
         * Example: 2.8 W gives 500 s per 500 m.
         */
        fun paceForWatts(watts: Double): Double? = if (watts > 0) 500.0 * Math.cbrt(2.8 / watts) else null

        fun paceBoatDistance(
            t: Double,
            paceSeconds: Double,
            paceMeters: Int,
        ): Double = if (paceSeconds > 0) t * paceMeters / paceSeconds else 0.0
    }
}
