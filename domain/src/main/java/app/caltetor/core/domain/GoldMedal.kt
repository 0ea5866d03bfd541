package app.caltetor.core.domain

import kotlin.math.exp

import kotlinx.datetime.LocalDate

/**
 * Gold Medal-procent: snitthastighet mot en referenstid på 2000 m, band 0–6 och
 * masters-faktor efter 27 år. Ren matte på ingångarna; åldern kommer alltid utifrån.
 */
object GoldMedal {

    /** Upp till och med den här åldern är masters-faktorn 1. */
    const val MASTERS_FROM = 27

    /** %-of-gold-golv för band 1–6 (band 0 = under allt); band 6 öppet uppåt. */
    private val floors: List<Pair<Int, Int>> =
        listOf(6 to 100, 5 to 95, 4 to 90, 3 to 85, 2 to 80, 1 to 70)

    /** Erg-distanser (m) som räknas som event. */
    val ERG_DISTANCES: Set<Int> = setOf(500, 1000, 2000, 5000, 6000, 10000, 21097, 42195)

    /** Erg-tider (sek): 1 min, 4 min, 30 min, 60 min. */
    val ERG_TIMES: Set<Int> = setOf(60, 240, 1800, 3600)

    /**
     * Procent av guld: snitthastigheten (m/s) mot hastigheten som referenstiden på
     * 2000 m ger. `null` när något värde saknas eller inte är positivt.
     */
    fun percent(distanceM: Double?, seconds: Double?, referenceSeconds: Double?): Double? {
        if (distanceM == null || seconds == null || referenceSeconds == null) return null
        if (distanceM <= 0.0 || seconds <= 0.0 || referenceSeconds <= 0.0) return null
        // This is the ratio of the two speeds. For example, 2000 m in 400 s against a reference of
        // 380 s gives 5.0 / 5.263, about 95.0 %.
        return (100.0 * (distanceM / seconds)) / (2000.0 / referenceSeconds)
    }

    /** Samma sak direkt från en hastighet i m/s. */
    fun speedPercent(speedMps: Double?, referenceSeconds: Double?): Double? =
        percent(speedMps, 1.0, referenceSeconds)

    /** Högsta band vars golv nåtts; under 70 % (eller utan procent) blir det 0. */
    fun band(percent: Double?): Int {
        if (percent == null) return 0
        // Floors are listed from highest to lowest, so the first match is the highest band
        // reached; reordering the list breaks this. Exactly 70 gives band 1.
        return floors.firstOrNull { percent >= it.second }?.first ?: 0
    }

    /** Procentintervall för band 1–6; övre gränsen är `null` för band 6. */
    fun bandRange(band: Int): Pair<Int, Int?> {
        require(band in 1..6) { "band $band" }
        val low = floors.first { it.first == band }.second
        val high = floors.firstOrNull { it.first == band + 1 }?.second
        return low to high
    }

    /** Etikett för bandet: "95–100 %", "< 70 %", "≥ 100 %". */
    fun bandLabel(band: Int): String = when (band) {
        0 -> "< 70 %"
        // Band 6 is handled here because bandRange(6) has a null upper bound and would print
        // "100–null %". Band 0 would fail its require.
        6 -> "≥ 100 %"
        else -> {
            val (low, high) = bandRange(band)
            "$low–$high %"
        }
    }

    /** "92,5 %" — en decimal med given separator. */
    fun format(percent: Double, separator: Char = decimalSeparator()): String =
        "${Formats.decimal(percent, 1, separator)} %"

    /** Ålderskurva t(ålder) = a·e^(b·ålder) + c. */
    data class Curve(val a: Double, val b: Double, val c: Double)

    /** Kurvans värde vid åldern. */
    fun t(curve: Curve, age: Double): Double = curve.a * exp(curve.b * age) + curve.c

    /**
     * Ålderskorrigeringen på snittåldern: t.o.m. 27 → 1, annars t(ålder)/t(27).
     * `null` utan kurva.
     */
    fun mastersFactor(curve: Curve?, averageAge: Int): Double? {
        if (curve == null) return null
        if (averageAge <= MASTERS_FROM) return 1.0
        // At exactly 27 this ratio would be 1, so the factor does not jump at the boundary.
        return t(curve, averageAge.toDouble()) / t(curve, MASTERS_FROM.toDouble())
    }

    /** Ålder i hela år på ett datum. */
    fun ageOn(birth: LocalDate, on: LocalDate): Int {
        val years = on.year - birth.year
        // The month and day comparison makes someone born 2000-06-15 still 26 on 2027-06-14. A 29
        // February birthday only counts from 1 March in non-leap years.
        val beforeBirthday = on.monthNumber < birth.monthNumber ||
            (on.monthNumber == birth.monthNumber && on.dayOfMonth < birth.dayOfMonth)
        return if (beforeBirthday) years - 1 else years
    }

    /** Erg-event för en officiell distans eller tid, annars ingenting alls. */
    fun ergEvent(kind: String, amount: Int): Pair<String, Int>? = when {
        kind == "distance" && amount in ERG_DISTANCES -> kind to amount
        kind == "time" && amount in ERG_TIMES -> kind to amount
        else -> null
    }

    /** Sant när distansen finns och inte är 2000 m. */
    fun from2000(distanceM: Double?): Boolean = distanceM != null && distanceM != 2000.0
}
