package app.caltetor.core.pm5

/** CSAFE workout-state codes. */
object WorkoutState {
    const val WAIT_TO_BEGIN = 0x00
    const val WORKOUT_ROW = 0x01
    const val COUNTDOWN_PAUSE = 0x02
    const val INTERVAL_REST = 0x03
    const val INTERVAL_WORK_TIME = 0x04
    const val INTERVAL_WORK_DISTANCE = 0x05
    /**
     * Codes between 0x05 and 0x0A are not named here, so isRest and isFinished are both false for
     * them.
     */
    const val WORKOUT_END = 0x0A
    const val TERMINATE = 0x0B

    /** The monitor's own rest between intervals. */
    fun isRest(state: Int) = state == INTERVAL_REST

    /** The pull is over — by the end, by a quit, or already logged. */
    fun isFinished(state: Int) = state == WORKOUT_END || state == TERMINATE || state == WORKOUT_LOGGED

    /** Workout logged by the monitor. */
    const val WORKOUT_LOGGED = 0x0C
}
