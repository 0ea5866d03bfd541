package app.caltetor.core.pm5

/**
 * PM5 BLE GATT UUID map (Concept2 PM5 rowing performance monitor). All PM5 services and
 * characteristics share the `ce06…` 128-bit family built from [BASE].
 */
object Pm5Uuids {

    /**
     * s must be exactly four hex digits for the result to have the 8-4-4-4-12 UUID shape, e.g.
     * uuid("0030") gives "ce060030-43e5-11e4-916c-0800200c9a66". BASE is a const, so declaring it
     * below this function still works.
     */
    private fun uuid(s: String) = "ce06$s$BASE"
    private const val BASE = "-43e5-11e4-916c-0800200c9a66"

    // Device information.
    val DEVICE_INFO_SERVICE: String = uuid("0010")
    val SERIAL_NUMBER: String = uuid("0012")
    val FIRMWARE_VERSION: String = uuid("0014")
    val ERG_MACHINE_TYPE: String = uuid("0016")

    // Control.
    val CONTROL_SERVICE: String = uuid("0020")
    val CONTROL_RECEIVE: String = uuid("0021")
    val CONTROL_TRANSMIT: String = uuid("0022")

    // Rowing.
    val ROWING_SERVICE: String = uuid("0030")
    val GENERAL_STATUS: String = uuid("0031")
    val ADDITIONAL_STATUS_1: String = uuid("0032")
    val ADDITIONAL_STATUS_2: String = uuid("0033")
    val SAMPLE_RATE: String = uuid("0034")
    val STROKE_DATA: String = uuid("0035")
    val ADDITIONAL_STROKE_DATA: String = uuid("0036")
    val SPLIT_INTERVAL_DATA: String = uuid("0037")
    val ADDITIONAL_SPLIT_INTERVAL_DATA: String = uuid("0038")
    val END_OF_WORKOUT: String = uuid("0039")
    /**
     * Keep the hex lowercase like every other entry, because comparing these strings with == is
     * case-sensitive and "003A" would not match.
     */
    val ADDITIONAL_END_OF_WORKOUT: String = uuid("003a")
    val FORCE_CURVE: String = uuid("003d")
    val LOGGED_WORKOUT: String = uuid("003f")

    // Rowing characteristics whose data is recorded.
    val RECORDED: List<String> = listOf(
        GENERAL_STATUS, ADDITIONAL_STATUS_1, ADDITIONAL_STATUS_2,
        STROKE_DATA, ADDITIONAL_STROKE_DATA, SPLIT_INTERVAL_DATA,
        ADDITIONAL_SPLIT_INTERVAL_DATA, END_OF_WORKOUT, ADDITIONAL_END_OF_WORKOUT, FORCE_CURVE,
    )

    const val SAMPLE_RATE_250_MS = 0x02.toByte()

    // Standard GATT Heart Rate service (Bluetooth base UUID, not the ce06 BASE).
    const val HEART_RATE_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb"
    const val HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb"
    const val BODY_SENSOR_LOCATION = "00002a38-0000-1000-8000-00805f9b34fb"
}
