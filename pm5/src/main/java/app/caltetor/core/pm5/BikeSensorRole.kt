package app.caltetor.core.pm5

/** Which role a BLE bike sensor plays. */
enum class BikeSensorRole {
    POWER,
    SPEED_CADENCE,
}
