/*
 * Formats a rowing split, given in seconds per 500 m, as "m:ss.t" rounded to tenths; minutes can
 * go past 59.
 */
package app.caltetor.core.domain

/**
 * Formatering av roddsplittar (/500m).
 */
object Splits {

    /** 105.0 sekunder blir "1:45.0" — avrundat till tiondelar. */
    fun formatSplit(secondsPer500: Double): String {
        require(secondsPer500 >= 0) { "split must be non-negative" }
        // Rounds half up to whole tenths: 105.04 gives 1050, which becomes 1 min, 45 s, 0 tenths.
        val tenths = (secondsPer500 * 10.0 + 0.5).toInt()
        val minutes = tenths / 600
        val seconds = tenths % 600 / 10
        val tenth = tenths % 10
        return "$minutes:${seconds.toString().padStart(2, '0')}.$tenth"
    }

}
