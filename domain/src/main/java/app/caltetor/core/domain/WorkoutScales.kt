package app.caltetor.core.domain

import kotlin.math.roundToInt

/**
 * Upplevelsebetyg och RPE: lagras som heltal 0–100 och visas som 0–10 med en decimal.
 * Banden ger ordade nivåer till UI:n. Ren matte, ingen plattform.
 */
object WorkoutScales {

    enum class FeelBand { EXCELLENT, GOOD, AVERAGE, BELOW_AVERAGE, POOR }
    enum class RpeBand { MAXIMUM, VERY_HARD, HARD, MODERATE, EASY }

    /** Lagervärdet omräknat till visningsskalan (0–10), eller null. */
    fun toDisplay(stored: Int?): Double? = stored?.let { it / 10.0 }

    /** Ett visningsvärde som lagervärde, begränsat till 0–100. */
    fun fromDisplay(display: Double): Int = (display * 10).roundToInt().coerceIn(0, 100)

    /** Visningstext utan decimal för hela tal: 100 → "10", 75 → "7.5". */
    fun displayText(stored: Int): String {
        val d = toDisplay(stored) ?: return ""
        // Whole values drop the decimal. Otherwise Double.toString applies, so 75 gives "7.5".
        return if (d % 1.0 == 0.0) d.toInt().toString() else d.toString()
    }

    /** Upplevelseband med gränser vid 90, 70, 50 och 30. */
    fun feelBand(stored: Int?): FeelBand? = when {
        stored == null -> null
        stored >= 90 -> FeelBand.EXCELLENT
        stored >= 70 -> FeelBand.GOOD
        stored >= 50 -> FeelBand.AVERAGE
        stored >= 30 -> FeelBand.BELOW_AVERAGE
        else -> FeelBand.POOR
    }

    /** RPE-band med samma gränser som upplevelsebanden. */
    fun rpeBand(stored: Int?): RpeBand? = when {
        // Higher stored values mean harder effort, so 90 or more is MAXIMUM.
        stored == null -> null
        stored >= 90 -> RpeBand.MAXIMUM
        stored >= 70 -> RpeBand.VERY_HARD
        stored >= 50 -> RpeBand.HARD
        stored >= 30 -> RpeBand.MODERATE
        else -> RpeBand.EASY
    }
}
