package app.caltetor.core.domain

import java.util.Locale

/**
 * Tempo per sträckenhet: rodd i /500m, allt annat i /km. Bara för sporter där hastigheten
 * beskriver arbetet: statiska pass, multisport och cykling räknas inte.
 */
object Pace {

    /**
     * Any sport containing "row" matches, but "erg" matches only as the whole name.
     */
    fun isRowing(sport: String?): Boolean =
        sport?.trim()?.lowercase()?.run { contains("row") || this == "erg" } == true

    /** Cykling i alla stavningar som innehåller "cycl", "bik" eller "ride". */
    fun isCycling(sport: String?): Boolean =
        sport?.trim()?.lowercase()?.run { contains("cycl") || contains("bik") || contains("ride") } == true

    /** Sporter där tempoberäkningen har mening. */
    fun applies(sport: String?): Boolean {
        val s = sport?.trim()?.lowercase() ?: return false
        // Blank input is rejected here because it is lowercased but empty after trimming.
        return s.isNotEmpty() && s !in staticSports && s != "multi_sport" && !isCycling(s)
    }

    /**
     * Snittempo för en erg-maskin med enhet, t.ex. "1:52 /500m"; `null` för okänd maskin
     * eller saknad/icke-positiv sträcka eller tid.
     */
    fun machineLap(machine: String?, distance: Double?, duration: Double?): String? {
        val unit = when (machine) {
            "skierg" -> 500
            "bikeerg" -> 1000
            "rower" -> 500
            else -> return null
        }
        if (distance == null || duration == null || distance <= 0 || duration <= 0) return null
        // A rower covering 2000 m in 480 s gives 480 / 4 = 120 s, shown as "2:00 /500m".
        return "${format(duration / (distance / unit))} ${if (unit == 500) "/500m" else "/km"}"
    }

    /** Enhetslängden i meter: rodd i 500 m, allt annat i 1000 m. */
    fun unitMeters(sport: String?): Int = if (isRowing(sport)) 500 else 1000

    /** Snittempo för passet: sträcka/tid i sportens enhet. */
    fun averageSeconds(sport: String?, distance: Double?, duration: Double?, avgSpeed: Double?): Double? {
        if (!applies(sport)) return null
        if (distance != null && duration != null && distance > 0 && duration > 0) {
            // Distance and duration take precedence over the average speed.
            return duration / (distance / unitMeters(sport))
        }
        // Annars från snitthastigheten, om den är positiv.
        if (avgSpeed != null && avgSpeed > 0) return unitMeters(sport) / avgSpeed
        return null
    }

    /**
     * Tempo per hastighetspunkt. Punkter under MOVING_SPEED_MPS eller utan värde behåller
     * senaste tempot; utan någon rörelse blir listan tom.
     */
    fun stream(sport: String?, speeds: List<Double?>): List<Double> {
        val unit = unitMeters(sport).toDouble()
        // The first moving point seeds the pace, so stopped points before it repeat that pace
        // rather than dividing by a zero speed.
        val first = speeds.firstOrNull { it != null && it >= MOVING_SPEED_MPS } ?: return emptyList()
        var last = unit / first
        return speeds.map { v -> if (v != null && v >= MOVING_SPEED_MPS) last = unit / v; last }
    }

    /** Snittempo i sportens enhet över punkterna i rörelse. */
    fun streamAverage(sport: String?, speeds: List<Double?>): Double? {
        val moving = speeds.filterNotNull().filter { it >= MOVING_SPEED_MPS }
        if (moving.isEmpty()) return null
        // This averages the speeds and then inverts, which is not an average of paces. Speeds 4
        // and 5 give 500 / 4.5, about 111.1 s per 500 m.
        return unitMeters(sport) / moving.average()
    }

    /** "/km" eller "/500m" (rodd). */
    fun unitLabel(sport: String?): String = if (isRowing(sport)) "/500m" else "/km"

    /** "m:ss"; minuterna växer förbi 59. */
    fun format(seconds: Double): String {
        // The seconds are truncated and negatives become 0, so 119.9 gives "1:59".
        val total = seconds.toInt().coerceAtLeast(0)
        return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
    }

    const val MOVING_SPEED_MPS = 0.8

    // Sporter utan sträcka, och därmed utan tempo.
    private val staticSports = setOf("strength_training", "mobility", "yoga", "pilates", "meditation")
}
