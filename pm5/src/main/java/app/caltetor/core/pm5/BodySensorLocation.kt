/*
 * Maps the first byte of a body sensor location value, read unsigned, to a lowercase name; an
 * empty array or unknown code gives null.
 */
package app.caltetor.core.pm5

object BodySensorLocation {
    fun name(value: ByteArray): String? =
        when (value.firstOrNull()?.toInt()?.and(0xFF)) {
            0 -> "other"
            1 -> "chest"
            2 -> "wrist"
            3 -> "finger"
            4 -> "hand"
            5 -> "earlobe"
            6 -> "foot"
            else -> null
        }
}
