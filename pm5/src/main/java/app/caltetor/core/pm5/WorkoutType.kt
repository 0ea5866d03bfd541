package app.caltetor.core.pm5

/**
 * Concept2 workout types, each with its wire name and CSAFE workout-type code.
 */
enum class WorkoutType(val wire: String, val csafe: Int) {
    JUST_ROW("just_row", 1),
    FIXED_DISTANCE("fixed_distance", 3),
    FIXED_TIME("fixed_time", 5),
    /**
     * Codes are not ascending, so use csafe, not ordinal.
     */
    FIXED_CALORIES("fixed_calories", 10),
    VARIABLE_INTERVAL("variable_interval", 8),
    VARIABLE_INTERVAL_UNDEFINED_REST("variable_interval_undefined_rest", 9);

    companion object {
        /**
         * Exact, case-sensitive match; null for an unknown name.
         */
        fun of(wire: String): WorkoutType? = entries.firstOrNull { it.wire == wire }
    }
}
