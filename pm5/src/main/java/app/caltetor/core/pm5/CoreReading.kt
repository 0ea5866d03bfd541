/*
 * Holds one reading, where every field may be null.
 */
package app.caltetor.core.pm5

data class CoreReading(
    val coreC: Double?,
    val skinC: Double?,
    val quality: CoreQuality?,
    val heartRateState: CoreHeartRateState?,
    val heartRate: Int?,
    val heatStrainIndex: Double?
) {
    /**
     * A null quality still counts as usable if coreC is present.
     */
    val usable: Boolean get() = coreC != null && quality != CoreQuality.INVALID
}
