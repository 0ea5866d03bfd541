package app.caltetor.core.racecontrol

/**
 * A leg failure's reason code, parsed from `leg:<n>:<machine>:<reason>`.
 * The machine is mapped to its display name; any other shape is not a leg code,
 * so `parse` returns null.
 */
data class LegReason(val leg: Int, val machine: String, val reason: String) {
    companion object {
        private val MACHINES =
            mapOf("rower" to "RowErg", "skierg" to "SkiErg", "bikeerg" to "BikeErg")

        /** `leg:<n>:<machine>:<reason>` to its parts, or null for anything else. */
        fun parse(code: String): LegReason? {
            if (!code.startsWith("leg:")) return null
            // limit = 3 keeps later colons in the reason: "leg:2:rower:a:b" gives reason "a:b".
            val parts = code.removePrefix("leg:").split(":", limit = 3)
            if (parts.size != 3) return null
            val leg = parts[0].toIntOrNull() ?: return null
            // toIntOrNull accepts a sign like "+3" or "-1"; this rejects those.
            if (!parts[0].all { it.isDigit() }) return null
            val machine = MACHINES[parts[1]] ?: return null
            return LegReason(leg = leg, machine = machine, reason = parts[2])
        }
    }
}
