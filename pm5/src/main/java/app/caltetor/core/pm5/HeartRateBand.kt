package app.caltetor.core.pm5

/** A heart-rate band; both bounds are BPM. */
data class HeartRateBand(val min: Int, val max: Int)
