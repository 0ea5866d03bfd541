package app.caltetor.core.pm5

object MachineClassifier {
    const val PM5_DISCOVERY = "ce060000-43e5-11e4-916c-0800200c9a66"
    const val FTMS_SERVICE = "00001826-0000-1000-8000-00805f9b34fb"
    const val CSC_SERVICE = "00001816-0000-1000-8000-00805f9b34fb"
    const val POWER_SERVICE = "00001818-0000-1000-8000-00805f9b34fb"

    /** Fitness Machine Type bits, 16 bits LE. */
    private const val FTMS_TYPE_TREADMILL = 1 shl 0
    private const val FTMS_TYPE_ROWER = 1 shl 4

    /**
     * Turbo trainer name prefixes; an FTMS machine without a type whose name
     * starts with one of these is classified as a bike.
     */
    val TRAINER_NAMES = listOf(
        "KICKR", "Wahoo", "Tacx", "TACX", "NEO", "FLUX", "Elite",
        "DIRETO", "SUITO", "Saris", "Zwift Hub",
    )

    /**
     * Routes one advertisement to a [MachineKind], or null (not a machine for
     * this app). [knownRowerNames] are name prefixes of FTMS machines to treat
     * as rowers; otherwise an FTMS machine is classified by its Fitness Machine
     * Type.
     */
    fun classify(ad: Advertised, knownRowerNames: List<String> = emptyList()): MachineKind? {
        val name = ad.name.orEmpty()
        val ftms = FTMS_SERVICE in ad.services
        val type = ftmsType(ad.ftmsServiceData)
        return when {
            // Order matters: the first matching branch wins. A PM5 match comes before all the FTMS
            // checks, whatever else the ad carries.
            PM5_DISCOVERY in ad.services || name.startsWith("PM5") -> MachineKind.PM5
            CSC_SERVICE in ad.services && name.startsWith("RP3") -> MachineKind.RP3
            // Caller-supplied rower names override the Fitness Machine Type.
            ftms && knownRowerNames.any { name.startsWith(it) } -> MachineKind.FTMS_ROWER
            // If both the rower and treadmill bits are set, the machine counts as a rower.
            ftms && type != null && type and FTMS_TYPE_ROWER != 0 -> MachineKind.FTMS_ROWER
            ftms && type != null && type and FTMS_TYPE_TREADMILL != 0 -> MachineKind.FTMS_TREADMILL
            // Any other type value, including zero, is a bike.
            ftms && type != null -> MachineKind.FTMS_BIKE
            ftms && TRAINER_NAMES.any { name.startsWith(it) } -> MachineKind.FTMS_BIKE
            ftms -> MachineKind.FTMS_ROWER // name hints decide only when the type is absent
            // This is reached only without the FTMS service. A CSC ad whose name doesn't start
            // with "RP3" ends up here.
            POWER_SERVICE in ad.services || CSC_SERVICE in ad.services -> MachineKind.BIKE_SENSORS
            else -> null
        }
    }

    /** Which half of a [MachineKind.BIKE_SENSORS] ad to open a leg for. */
    fun sensorRole(ad: Advertised): BikeSensorRole? = when (classify(ad)) {
        // `knownRowerNames` is irrelevant here, because this branch needs the FTMS service to be
        // absent. An ad with both power and CSC opens the power role.
        MachineKind.BIKE_SENSORS ->
            if (POWER_SERVICE in ad.services) BikeSensorRole.POWER
            else BikeSensorRole.SPEED_CADENCE
        else -> null
    }

    // The Fitness Machine Type is read little-endian from bytes 1 and 2 of the
    // FTMS service data.
    private fun ftmsType(data: ByteArray?): Int? {
        // Fewer than 3 bytes means no type, so name hints decide. Masking with 0xff stops sign
        // extension. Example: bytes 1 and 2 of 0x10, 0x00 give 0x0010, the rower bit.
        if (data == null || data.size < 3) return null
        return (data[1].toInt() and 0xff) or ((data[2].toInt() and 0xff) shl 8)
    }
}
