/*
 * Holds one immutable snapshot of rowing metrics for a single stroke, with equality and copy
 * generated by the data class.
 */
package app.caltetor.core.pm5

/**
 * Parameters from forceCurveNewtons onward have defaults, so a stroke can be built from the core
 * metrics alone, but heartRate, though nullable, must still be passed.
 */
data class RecordedStroke(
    val elapsedSeconds: Double,
    val distanceMeters: Double,
    val paceSeconds: Double,
    val watts: Int,
    val strokeRate: Int,
    val strokeCount: Int,
    val heartRate: Int?,
    val driveLengthMeters: Double,
    val driveTimeSeconds: Double,
    val recoveryTimeSeconds: Double,
    val peakForceNewtons: Double,
    val averageForceNewtons: Double,
    val intervalIndex: Int,
    val dragFactor: Int,
    val forceCurveNewtons: List<Int> = emptyList(),
    val trainerWatts: Int? = null,
    val gearIndex: Int? = null,
    val gearCount: Int? = null,
    val gradePercent: Double? = null,
    val coreTemperatureC: Double? = null,
    val skinTemperatureC: Double? = null,
    val heatStrainIndex: Double? = null
)
