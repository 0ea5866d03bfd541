package app.caltetor.core.pm5

/**
 * The workout program the machine is to be set up for: type + splits/intervals + thresholds.
 */
data class Pm5Program(
    val workoutType: WorkoutType,
    val machine: String,                 // "rower" | "skierg" | "bikeerg"
    val dragFactor: Int? = null,
    val splitUnit: Pm5Unit? = null,
    val splitValue: Int? = null,
    val intervals: List<Pm5Interval> = emptyList(),
) {
    /**
     * Applies the heart-rate band stored for [kind]'s threshold type to every interval that has one.
     * Returns this program unchanged when the machine has no threshold type or no interval carries a
     * band for it; intervals without a band pass through as they are.
     */
    fun forMachine(kind: MachineKind): Pm5Program {
        // Machines without a threshold type keep their intervals as they are.
        val key = kind.thresholdType ?: return this
        // Returns this same instance, with no copy, when no interval has a band for the key.
        if (intervals.none { key in it.heartRateBands }) return this
        return copy(intervals = intervals.map { interval ->
            val band = interval.heartRateBands[key] ?: return@map interval
            // The band overwrites any heartRateMin and heartRateMax already on the interval.
            interval.copy(heartRateMin = band.min, heartRateMax = band.max)
        })
    }
}
