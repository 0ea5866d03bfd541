package app.caltetor.core.pm5

/**
 * What a connected machine brings to a feature. Features check these flags
 * instead of branching on the machine kind.
 *
 *  - [programs] — programmed workouts (PM5 only).
 *  - [races]    — races (PM5 only).
 *  - [perStroke] / [forceCurve] — per-stroke rows and force curves.
 *  - [dragFactor] — the PM5 carries a drag factor; RP3 has a *k-factor*
 *    instead.
 *  - [resistanceLevel] — the machine reports a resistance level. For bikes
 *    this follows [targetResistance].
 *  - [energy] — the machine reports energy.
 *  - [workoutHash] — the machine gives a workout identity.
 *  - [targetPower] / [targetResistance] / [simulation] / [spindown] — the
 *    indoor-bike control commands ([BikeControl]) the connected machine
 *    accepts; false for non-bike machines.
 */
data class MachineCapabilities(
    val programs: Boolean,
    val races: Boolean,
    val perStroke: Boolean,
    val forceCurve: Boolean,
    val dragFactor: Boolean,
    val kFactor: Boolean,
    val resistanceLevel: Boolean,
    val energy: Boolean,
    val workoutHash: Boolean,
    // Indoor-bike control commands.
    val targetPower: Boolean = false,
    val targetResistance: Boolean = false,
    val simulation: Boolean = false,
    // Post-ride slow cooldown ([BikeControl.spindown]).
    val spindown: Boolean = false,
    // A live machine the app can MEASURE, as opposed to one it can only RUN a
    // session on. PLAIN_BIKE is the only one that doesn't measure.
    val measures: Boolean = true,
) {
    /**
     * PM5 and RP3 are fixed instances because their flags never vary. The FTMS kinds are factories
     * because what they report (energy, resistance, bike controls) differs from machine to
     * machine.
     */
    companion object {
        /** The PM5 rower — everything but k-factor and resistance level. */
        val PM5 = MachineCapabilities(
            programs = true,
            races = true,
            perStroke = true,
            forceCurve = true,
            dragFactor = true,
            kFactor = false,
            resistanceLevel = false,
            energy = true,
            workoutHash = true,
        )

        /** RP3: per-stroke rows and force curves with a k-factor. */
        val RP3 = MachineCapabilities(
            programs = false,
            races = false,
            perStroke = true,
            forceCurve = true,
            dragFactor = false,
            kFactor = true,
            resistanceLevel = false,
            energy = false,
            workoutHash = false,
        )

        /** FTMS rower: no per-stroke rows, no PM5 curves/races. */
        fun ftmsRower(energy: Boolean = false, resistanceLevel: Boolean = false) = MachineCapabilities(
            programs = false,
            races = false,
            perStroke = false,
            forceCurve = false,
            dragFactor = false,
            kFactor = false,
            resistanceLevel = resistanceLevel,
            energy = energy,
            workoutHash = false,
        )

        /** FTMS indoor bike. */
        fun bike(
            energy: Boolean = false,
            targetPower: Boolean = false,
            targetResistance: Boolean = false,
            simulation: Boolean = false,
            spindown: Boolean = false,
        ) = MachineCapabilities(
            programs = false,
            races = false,
            perStroke = false,
            forceCurve = false,
            dragFactor = false,
            kFactor = false,
            resistanceLevel = targetResistance,
            energy = energy,
            workoutHash = false,
            targetPower = targetPower,
            targetResistance = targetResistance,
            simulation = simulation,
            spindown = spindown,
        )

        /** FTMS treadmill — no control commands. */
        fun treadmill(energy: Boolean = false) = MachineCapabilities(
            programs = false,
            races = false,
            perStroke = false,
            forceCurve = false,
            dragFactor = false,
            kFactor = false,
            resistanceLevel = false,
            energy = energy,
            workoutHash = false,
        )

        /** Lapless bike: a bike that measures nothing. */
        fun plainBike() = bike().copy(measures = false)

        /**
         * Gives the baseline for a kind with every optional flag at its default (false). A machine
         * that reports energy or accepts bike controls needs the matching factory called with
         * those flags instead.
         */
        fun of(kind: MachineKind) = when (kind) {
            MachineKind.PM5 -> PM5
            MachineKind.RP3 -> RP3
            MachineKind.FTMS_ROWER -> ftmsRower()
            // Sensor-only bikes get the same capabilities as an FTMS bike with no control
            // commands.
            MachineKind.FTMS_BIKE, MachineKind.BIKE_SENSORS -> bike()
            MachineKind.FTMS_TREADMILL -> treadmill()
            // This is the only kind where `measures` is false. Its control flags are all false
            // because it copies `bike()` with defaults.
            MachineKind.PLAIN_BIKE -> plainBike()
        }
    }
}
