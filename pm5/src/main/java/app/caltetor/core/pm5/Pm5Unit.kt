package app.caltetor.core.pm5

/** The unit a PM5 workout is measured in, with its wire name. */
public enum class Pm5Unit(val wire: String) {
    TIME("time"),
    DISTANCE("distance"),
    CALORIES("calories");

    public companion object {
        /**
         * Exact, case-sensitive match on the wire name; null if none matches.
         */
        public fun of(wire: String): Pm5Unit? = entries.firstOrNull { it.wire == wire }
    }
}
