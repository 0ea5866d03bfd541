/*
 * Declares the immutable value types for each kind of Pm5 notification, nested under one sealed
 * interface so a consumer can branch on the concrete type. Each class is a data class, so
 * instances compare by field values and can be copied with changes. Measurements are held as
 * Double in seconds, meters, newtons or joules, while state, type and count fields stay as plain
 * Int codes that are not interpreted here.
 */
package app.caltetor.core.pm5

/**
 * Being sealed, its implementations are limited to this module and package, so the compiler can
 * check when expressions over it for exhaustiveness.
 */
sealed interface Pm5Notification {
    /**
     * workoutType, intervalType and the three state fields are raw integer codes; mapping them to
     * meanings is left to the consumer.
     */
    data class GeneralStatus(
        val elapsedSeconds: Double,
        val distanceMeters: Double,
        val workoutType: Int,
        val intervalType: Int,
        val workoutState: Int,
        val rowingState: Int,
        val strokeState: Int,
        val totalWorkDistance: Int,
        val workoutDuration: Int,
        val workoutDurationType: Int,
        val dragFactor: Int,
    ) : Pm5Notification

    /**
     * heartRate is the only nullable field here, so readers must handle a missing reading rather
     * than assume a number.
     */
    data class AdditionalStatus1(
        val elapsedSeconds: Double,
        val speedMetersPerSecond: Double,
        val strokeRate: Int,
        val heartRate: Int?,
        val currentPaceSeconds: Double,
        val averagePaceSeconds: Double,
        val restDistanceMeters: Int,
        val restTimeSeconds: Double,
        val machineType: Int,
    ) : Pm5Notification

    data class AdditionalStatus2(
        val elapsedSeconds: Double,
        val intervalCount: Int,
        val averagePower: Int,
        val totalCalories: Int,
        val splitAveragePaceSeconds: Double,
        val splitAveragePower: Int,
        val splitAverageCalories: Int,
        val lastSplitTimeSeconds: Double,
        val lastSplitDistanceMeters: Int,
    ) : Pm5Notification

    data class StrokeData(
        val elapsedSeconds: Double,
        val distanceMeters: Double,
        val driveLengthMeters: Double,
        val driveTimeSeconds: Double,
        val recoveryTimeSeconds: Double,
        val strokeDistanceMeters: Double,
        val peakForceNewtons: Double,
        val averageForceNewtons: Double,
        val workPerStrokeJoules: Double,
        val strokeCount: Int,
    ) : Pm5Notification

    data class AdditionalStrokeData(
        val elapsedSeconds: Double,
        val strokePower: Int,
        val strokeCaloriesPerHour: Int,
        val strokeCount: Int,
        val projectedWorkSeconds: Int,
        val projectedWorkMeters: Int,
    ) : Pm5Notification

    data class SplitIntervalData(
        val elapsedSeconds: Double,
        val distanceMeters: Double,
        val splitTimeSeconds: Double,
        val splitDistanceMeters: Int,
        val restTimeSeconds: Int,
        val restDistanceMeters: Int,
        val splitType: Int,
        val splitNumber: Int,
    ) : Pm5Notification

    data class AdditionalSplitIntervalData(
        val elapsedSeconds: Double,
        val averageStrokeRate: Int,
        val workHeartRate: Int?,
        val restHeartRate: Int?,
        val averagePaceSeconds: Double,
        val totalCalories: Int,
        val averageCaloriesPerHour: Int,
        val speedMetersPerSecond: Double,
        val power: Int,
        val averageDragFactor: Int,
        val splitNumber: Int,
        val machineType: Int,
    ) : Pm5Notification

    /**
     * Each of the five heart-rate fields can be null on its own, so any one can be missing while
     * the others are present.
     */
    data class EndOfWorkout(
        val elapsedSeconds: Double,
        val distanceMeters: Double,
        val averageStrokeRate: Int,
        val endingHeartRate: Int?,
        val averageHeartRate: Int?,
        val minHeartRate: Int?,
        val maxHeartRate: Int?,
        val averageDragFactor: Int,
        val recoveryHeartRate: Int?,
        val workoutType: Int,
        val averagePaceSeconds: Double,
    ) : Pm5Notification

    /**
     * This class and ForceCurvePacket have no elapsedSeconds, so they cannot be placed on the
     * workout timeline from their own fields.
     */
    data class AdditionalEndOfWorkout(
        val splitType: Int,
        val splitSize: Int,
        val splitCount: Int,
        val totalCalories: Int,
        val watts: Int,
        val totalRestDistanceMeters: Int,
        val intervalRestTimeSeconds: Int,
        val averageCaloriesPerHour: Int,
    ) : Pm5Notification

    /**
     * Carries a sequence number and a total count with its points, so a curve spread over several
     * packets can be gathered by sequence until totalPackets pieces are held.
     */
    data class ForceCurvePacket(
        val totalPackets: Int,
        val sequence: Int,
        val pointsLbf: List<Int>,
    ) : Pm5Notification
}
