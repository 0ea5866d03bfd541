package app.caltetor.core.pm5

import kotlin.math.exp
import kotlin.math.min

/**
 * W′ balance — the running anaerobic-work account for a session. The balance opens at
 * W′ (full), draws down above CP, and refills exponentially below it, stroke by stroke;
 * rest refills it.
 */
object WPrimeBalance {
    /**
     * One step of the balance. Above CP the account draws linearly; below it, it
     * recovers exponentially toward W′ (closed-form over `seconds`).
     * [balance] is watt-seconds above empty; [watts]/[seconds] describe the step; [cp]/[wPrime]
     * are the athlete's critical power (W) and W′ capacity (J). No clamping is done here.
     */
    fun step(balance: Double, watts: Double, seconds: Double, cp: Double, wPrime: Double): Double =
        if (watts > cp) balance - (watts - cp) * seconds
        else wPrime - (wPrime - balance) * exp(-(cp - watts) * seconds / wPrime)

    private const val MAX_WORK_STEP_S = 5.0

    /**
     * The balance after the whole pull: stroke gaps capped at a plausible work stretch
     * (the tail after the last stroke gets the same cap) and the remainder credited as
     * zero power.
     */
    fun fromStrokes(strokes: List<RecordedStroke>, cp: Double, wPrime: Double): Double? {
        // Null for no strokes or a non-positive cp or wPrime; step divides by wPrime.
        if (strokes.isEmpty() || cp <= 0 || wPrime <= 0) return null
        var balance = wPrime
        strokes.forEachIndexed { i, s ->
            val gap = strokes.getOrNull(i + 1)?.elapsedSeconds?.minus(s.elapsedSeconds)
                ?: (s.driveTimeSeconds + s.recoveryTimeSeconds)
            // Repeated or out-of-order timestamps give a non-positive gap and are skipped.
            if (gap <= 0) return@forEachIndexed
            // An 8 s gap at 300 W is credited as 5 s at 300 W, then 3 s at 0 W.
            val work = min(gap, MAX_WORK_STEP_S)
            balance = step(balance, s.watts.toDouble(), work, cp, wPrime)
            if (gap > work) balance = step(balance, 0.0, gap - work, cp, wPrime)
        }
        // Unclamped, so a hard pull can leave this negative.
        return balance
    }
}
