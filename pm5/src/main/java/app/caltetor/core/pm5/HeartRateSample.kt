/*
 * One decoded heart-rate reading, its optional contact flag and RR values.
 */
package app.caltetor.core.pm5

data class HeartRateSample(
    val bpm: Int,
    val contact: Boolean?,
    val rr1024: List<Int>,
)
