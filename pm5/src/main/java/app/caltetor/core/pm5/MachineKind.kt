package app.caltetor.core.pm5

/**
 * The class of a connected BLE fitness machine: rowers ([PM5], [RP3],
 * [FTMS_ROWER]), bikes ([FTMS_BIKE], [BIKE_SENSORS], [PLAIN_BIKE]) and
 * [FTMS_TREADMILL].
 *
 * [wire] is the string form of the kind; an unknown wire value maps to [PM5].
 */
enum class MachineKind(val wire: String) {
    /** PM5 rower. */
    PM5("pm5"),
    /** RP3 rower. */
    RP3("rp3"),
    /** FTMS rowing machine. */
    FTMS_ROWER("ftms_rower"),
    /** FTMS indoor bike. */
    FTMS_BIKE("ftms_bike"),
    /** Standard sensors only (CSC/Power). */
    BIKE_SENSORS("bike_sensors"),
    /** FTMS treadmill. */
    FTMS_TREADMILL("ftms_treadmill"),
    /** A lapless bike. */
    PLAIN_BIKE("plain_bike");

    /**
     * Sensor-only and plain bikes count as bikes even without FTMS.
     */
    val bike: Boolean
        get() = this == FTMS_BIKE || this == BIKE_SENSORS || this == PLAIN_BIKE

    val treadmill: Boolean
        get() = this == FTMS_TREADMILL

    /** The stored-threshold namespace, or null for machines we don't test. */
    val thresholdType: String?
        get() = when (this) {
            PM5 -> null
            RP3 -> "rp3"
            FTMS_ROWER -> "ftms"
            FTMS_BIKE, BIKE_SENSORS, FTMS_TREADMILL, PLAIN_BIKE -> null
        }

    companion object {
        /**
         * A null or unrecognised stored value reads back as PM5. Renaming a `wire` string silently
         * turns stored entries of that kind into PM5.
         */
        fun of(wire: String?) = entries.firstOrNull { it.wire == wire } ?: PM5
    }
}
