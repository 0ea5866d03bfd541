package app.caltetor.core.pm5

import kotlin.math.roundToInt

/**
 * Maps a structured workout to a Concept2 PM5 program. The steps are flattened
 * ([flatten] inlines repeats, one group level), rests are folded onto the work step
 * before them, and the program is built in one of three shapes: just row (no timed
 * work), a single piece, or variable intervals. Every limit is checked here; anything
 * the PM5 can't run comes back as a rejection with its reasons.
 */
object Pm5Mapper {

    fun isErgSport(sportType: String?) = sportType in ergSports

    fun build(source: Pm5Source): Pm5Result {
        if (source.sportType !in ergSports && source.sportType !in trainerSports &&
            source.sportType !in treadmillSports
        ) {
            return rejected(reason(null, "not_erg_sport"))
        }
        val steps = when (val flat = flatten(source.steps)) {
            is Flat.Rejected -> return Pm5Result.Rejected(flat.reasons)
            is Flat.Steps -> flat.steps
        }
        val (intervals, foldReasons) = fold(steps)
        if (foldReasons.isNotEmpty()) return Pm5Result.Rejected(foldReasons)
        return program(source, intervals)
    }

    fun machine(source: Pm5Source): String = when {
        // A named machine is used only for the ergometer sport and only when it is a known one;
        // "rowing" always maps to rower.
        source.sportType == "ergometer" && source.machine != null && source.machine in machines -> source.machine
        source.sportType in trainerSports -> "bike"
        source.sportType in treadmillSports -> "treadmill"
        else -> "rower"
    }

    // ── flatten: the PM5 has no nested groups ───────────────────────────────

    private sealed interface Flat {
        data class Steps(val steps: List<Pair<String, Pm5Step>>) : Flat
        data class Rejected(val reasons: List<Pm5Reason>) : Flat
    }

    /** Labels are step positions (1, 2, 1.1 …), used in reasons and intervals. */
    private fun flatten(steps: List<Pm5Step>): Flat {
        val out = mutableListOf<Pair<String, Pm5Step>>()
        steps.forEachIndexed { i, step ->
            val label = "${i + 1}"
            when {
                step.type == "segment" ->
                    return Flat.Rejected(listOf(reason(label, "segments")))
                // A repeat count below 1 falls through to invalid_step.
                step.type == "repeat" && step.repeat >= 1 -> {
                    val inner = step.steps.mapIndexed { j, s -> "$label.${j + 1}" to s }
                    // The same labelled pairs are added once per repeat, so every copy shares its
                    // labels: a repeat of 3 over two steps adds 2.1, 2.2 three times. Inner steps
                    // are added as they are, with no further expansion.
                    repeat(step.repeat) { out.addAll(inner) }
                }
                step.type == "repeat" -> return Flat.Rejected(listOf(reason(label, "invalid_step")))
                else -> out.add(label to step)
            }
        }
        return Flat.Steps(out)
    }

    // ── the fold: work steps with rests attached ────────────────────────────

    private class Working(
        val step: String?,
        val kind: String,
        val unit: Pm5Unit?,
        val value: Int?,
        var restSeconds: Int? = null,
        var restOpen: Boolean = false,
        var restStep: String? = null,
        var restWatts: Double? = null, // the rest's power target, a range taken at its midpoint
        val strokeRateMin: Int?,
        val strokeRateMax: Int?,
        val t: Targets = Targets(),
    )

    /** Internal target shape; pace is caltetor sec/km, tenths at the end. */
    private data class Targets(
        val paceSeconds: Double? = null,
        val paceMin: Double? = null,
        val paceMax: Double? = null,
        val watts: Double? = null,
        val wattsMin: Double? = null,
        val wattsMax: Double? = null,
        val heartRate: Double? = null,
        val heartRateMin: Double? = null,
        val heartRateMax: Double? = null,
        val heartRateZone: Int? = null,
    )

    private fun fold(steps: List<Pair<String, Pm5Step>>): Pair<List<Working>, List<Pm5Reason>> {
        val intervals = mutableListOf<Working>()
        val reasons = mutableListOf<Pm5Reason>()
        for ((label, step) in steps) {
            if (step.type != "rest") {
                intervals.add(work(label, step))
                continue
            }
            val last = intervals.lastOrNull()
            when {
                last == null ->
                    reasons.add(reason(label, "rest_without_work"))
                // A work step takes at most one rest, timed or open; a second rest in a row is
                // rejected.
                last.restSeconds != null || last.restOpen ->
                    reasons.add(reason(label, "two_rests"))
                step.durationType == "open" -> {
                    last.restOpen = true
                    last.restStep = label
                    last.restWatts = restWatts(step)
                }
                // A timed rest with no seconds falls through to rest_not_time.
                step.durationType == "time" && step.durationSeconds != null -> {
                    last.restSeconds = step.durationSeconds
                    last.restStep = label
                    last.restWatts = restWatts(step)
                }
                else -> reasons.add(reason(label, "rest_not_time"))
            }
        }
        return intervals to reasons
    }

    /** The rest's own watts target (power mid), read as the recovery wattage. */
    private fun restWatts(step: Pm5Step): Double? {
        val v = step.targetValue ?: return null
        if (step.targetType != "power") return null
        // A power range counts at its midpoint: 200 to 240 gives 220. Other target types give no
        // rest watts.
        return step.targetValueTo?.let { (v + it) / 2 } ?: v
    }

    private fun work(label: String, step: Pm5Step): Working {
        // Any other duration type leaves unit and value null: an open work step.
        val (unit, value) = when (step.durationType) {
            "time" -> Pm5Unit.TIME to step.durationSeconds
            "distance" -> Pm5Unit.DISTANCE to step.durationMeters
            "calories" -> Pm5Unit.CALORIES to step.durationCalories
            else -> null to null
        }
        // Secondary first, then primary, so the primary wins where both set the
        // same fields.
        val withSecondary = withTarget(Targets(), step.secondaryTargetType, step.secondaryTargetValue, null)
        // The secondary target is written with no upper end, so it only ever fills a single-value
        // field.
        return Working(
            label, step.type, unit, value,
            strokeRateMin = step.strokeRateMin, strokeRateMax = step.strokeRateMax,
            t = withTarget(withSecondary, step.targetType, step.targetValue, step.targetValueTo),
        )
    }

    /** Write one target onto the targets; a range keeps its low and high ends, a single
     * value goes to the single field. */
    private fun withTarget(t: Targets, type: String?, value: Double?, to: Double?): Targets {
        if (value == null) return t
        // The ends are ordered whatever the input order: 130 to 110 gives low 110, high 130.
        val lo = to?.let { minOf(value, it) }
        val hi = to?.let { maxOf(value, it) }
        // Writing a range clears the single value and writing a single clears the range, so one
        // kind never lingers beside the other.
        val single = if (to == null) value else null
        return when (type) {
            "pace" -> t.copy(paceSeconds = single, paceMin = lo, paceMax = hi)
            "power" -> t.copy(watts = single, wattsMin = lo, wattsMax = hi)
            "heart_rate" -> t.copy(heartRate = single, heartRateMin = lo, heartRateMax = hi, heartRateZone = null)
            "heart_rate_zone" -> t.copy(
                heartRate = null, heartRateMin = null, heartRateMax = null,
                heartRateZone = value.roundToInt(),
            )
            else -> t
        }
    }

    // ── the program ──────────────────────────────────────────────────────────

    private fun program(source: Pm5Source, intervals: List<Working>): Pm5Result {
        val machine = machine(source)
        // Only empty when there were no steps at all, since every non-rest step becomes an
        // interval and a lone rest is rejected.
        if (intervals.isEmpty()) return wholeWorkout(source, machine)

        // A single work step with no duration and no rest → just row.
        val single = intervals.singleOrNull()
        // A single open work step that carries a rest goes on to variable, where it is rejected as
        // open_work_step.
        if (single != null && single.unit == null && single.restSeconds == null && !single.restOpen) {
            return Pm5Result.Ok(justRow(source, machine))
        }
        val targeted = intervals.map { withTargets(it, source, machine) }
        val onlyTarget = targeted.singleOrNull()
        // A single piece has no rest field, so one interval with a rest is built as variable
        // intervals instead.
        return if (onlyTarget != null && onlyTarget.restSeconds == null && !onlyTarget.restOpen) {
            single(source, machine, onlyTarget)
        } else {
            variable(source, machine, targeted)
        }
    }

    /** No steps: the whole-workout duration, then distance, decides, else just row. */
    private fun wholeWorkout(source: Pm5Source, machine: String): Pm5Result {
        val w = when {
            // Duration wins over distance; zero or negative values are ignored.
            source.durationSeconds != null && source.durationSeconds > 0 -> Working(null, "work", Pm5Unit.TIME, source.durationSeconds, strokeRateMin = null, strokeRateMax = null)
            source.distanceMeters != null && source.distanceMeters > 0 -> Working(null, "work", Pm5Unit.DISTANCE, source.distanceMeters, strokeRateMin = null, strokeRateMax = null)
            else -> return Pm5Result.Ok(justRow(source, machine))
        }
        return single(source, machine, withTargets(w, source, machine))
    }

    private fun justRow(source: Pm5Source, machine: String) =
        Pm5Program(WorkoutType.JUST_ROW, machine, source.dragFactor)

    /** A single piece: the work as the whole workout, split at the default split. */
    private fun single(source: Pm5Source, machine: String, w: Working): Pm5Result {
        val reasons = checkValue(w, singleLimits)
        if (reasons.isNotEmpty()) return Pm5Result.Rejected(reasons)
        // checkValue passes only when value is set, and value is set only together with unit.
        val unit = w.unit!!
        val value = w.value!!
        val split = defaultSplit(unit, value)
        val type = when (unit) {
            Pm5Unit.TIME -> WorkoutType.FIXED_TIME
            Pm5Unit.DISTANCE -> WorkoutType.FIXED_DISTANCE
            Pm5Unit.CALORIES -> WorkoutType.FIXED_CALORIES
        }
        return Pm5Result.Ok(
            Pm5Program(type, machine, source.dragFactor, unit, split, listOf(toInterval(w, null))),
        )
    }

    /** Variable intervals: each step's value and rest are checked against the interval
     * limits. Undefined rest if any rest is open, plain variable intervals otherwise. */
    private fun variable(source: Pm5Source, machine: String, intervals: List<Working>): Pm5Result {
        val reasons = mutableListOf<Pm5Reason>()
        for (w in intervals) {
            if (w.unit == null) {
                reasons.add(reason(w.step, "open_work_step"))
                continue
            }
            reasons.addAll(checkValue(w, intervalLimits))
            reasons.addAll(checkRest(w))
        }
        // All reasons are collected before rejecting, so every problem is reported at once.
        if (intervals.size > maxIntervals) {
            reasons.add(reason(null, "too_many_intervals", intervals.size, maxIntervals))
        }
        if (reasons.isNotEmpty()) return Pm5Result.Rejected(reasons)
        val type = if (intervals.any { it.restOpen }) {
            WorkoutType.VARIABLE_INTERVAL_UNDEFINED_REST
        } else {
            WorkoutType.VARIABLE_INTERVAL
        }
        // Steps without a rest get 0; open rests also get 0, with restOpen marking them.
        val steps = intervals.map { toInterval(it, it.restSeconds ?: 0) }
        return Pm5Result.Ok(
            Pm5Program(type, machine, source.dragFactor, intervals = steps),
        )
    }

    // ── limits ───────────────────────────────────────────────────────────────

    private const val maxIntervals = 50
    private const val maxSplits = 50
    private const val maxRestSeconds = 595

    private val singleLimits = mapOf(
        Pm5Unit.TIME to (20 to 35_999),
        Pm5Unit.DISTANCE to (100 to 999_999),
        Pm5Unit.CALORIES to (5 to 65_535),
    )
    private val intervalLimits = mapOf(
        Pm5Unit.TIME to (20 to 359_999),
        Pm5Unit.DISTANCE to (100 to 999_999),
        Pm5Unit.CALORIES to (5 to 999),
    )
    private val minSplit = mapOf(Pm5Unit.TIME to 20, Pm5Unit.DISTANCE to 100, Pm5Unit.CALORIES to 5)

    private fun checkValue(w: Working, limits: Map<Pm5Unit, Pair<Int, Int>>): List<Pm5Reason> {
        val value = w.value ?: return listOf(reason(w.step, "missing_duration"))
        val unit = w.unit!!
        // Every unit has an entry in both limit maps, so getValue finds one.
        val (min, max) = limits.getValue(unit)
        val name = unit.wire
        return when {
            value < min -> listOf(reason(w.step, "${name}_too_short", value, min))
            value > max -> listOf(reason(w.step, "${name}_too_long", value, max))
            else -> emptyList()
        }
    }

    private fun checkRest(w: Working): List<Pm5Reason> {
        val rest = w.restSeconds ?: return emptyList()
        return when {
            rest > maxRestSeconds -> listOf(reason(w.restStep, "rest_too_long", rest, maxRestSeconds))
            rest < 0 -> listOf(reason(w.restStep, "rest_too_short", rest, 0))
            else -> emptyList()
        }
    }

    // ── targets → machine-units interval fields ──────────────────────────────

    /** Converts pace targets to the machine's units, rounded to tenths. A work step with
     * no pace target of its own takes the workout's split as its pace; other steps
     * never do. */
    private fun withTargets(w: Working, source: Pm5Source, machine: String): Working {
        val t = w.t
        val pace = when {
            t.paceSeconds != null -> perMachine(machine, t.paceSeconds)
            // A pace range blocks the fallback to the workout split.
            t.paceMin != null || t.paceMax != null -> null
            // The workout split is used unchanged on rower and skierg and doubled on bikeerg and
            // treadmill, the reverse of perMachine's halving: a 120 s split becomes 240 on a
            // bikeerg. It is not rounded to tenths again.
            w.kind == "work" && source.splitSeconds != null ->
                if (machine != "bikeerg" && machine != "treadmill") source.splitSeconds else source.splitSeconds * 2
            else -> null
        }
        val targets = t.copy(
            paceSeconds = pace?.let(::tenths),
            paceMin = t.paceMin?.let { perMachine(machine, it) }?.let(::tenths),
            paceMax = t.paceMax?.let { perMachine(machine, it) }?.let(::tenths),
        )
        // The step's own stroke rate first; only work steps fall back to the workout's.
        val strokeMin = w.strokeRateMin ?: if (w.kind == "work") source.strokeRateMin else null
        val strokeMax = w.strokeRateMax ?: if (w.kind == "work") source.strokeRateMax else null
        // A new Working is built rather than mutating the fold's one.
        return Working(
            w.step, w.kind, w.unit, w.value, w.restSeconds, w.restOpen, w.restStep, w.restWatts,
            strokeMin, strokeMax, targets,
        )
    }

    /** Default split: five splits per piece, at most 50 splits, never below the unit's
     * minimum; distance pieces of 1000 m or more split at 500 m, shorter ones run as
     * one split. */
    private fun defaultSplit(unit: Pm5Unit, value: Int): Int {
        // Distance pieces split at 500 m when 1000 m or longer, else as one split, raised to the
        // next multiple of 100 that keeps at most 50 splits: 5000 m gives 500, 800 m gives 800,
        // 100000 m gives 2000.
        if (unit == Pm5Unit.DISTANCE) {
            var split = if (value >= 1000) 500 else value
            split = maxOf(split, ceilTo(divCeil(value, maxSplits), 100))
            return maxOf(split, minSplit.getValue(unit))
        }
        // Time and calories take a fifth of the value, at least value/50 and at least the unit
        // minimum: 1800 s gives 360, 60 s gives 20.
        return maxOf(maxOf(divCeil(value, 5), divCeil(value, maxSplits)), minSplit.getValue(unit))
    }

    /**
     * Integer ceiling for positive b: divCeil(7, 5) is 2.
     */
    private fun divCeil(a: Int, b: Int) = (a + b - 1) / b

    private fun ceilTo(n: Int, step: Int) = divCeil(n, step) * step

    // ── stage builders ───────────────────────────────────────────────────────

    private fun toInterval(w: Working, rest: Int?) = Pm5Interval(
        step = w.step,
        kind = w.kind,
        value = w.value!!,
        unit = w.unit!!,
        restSeconds = rest,
        restOpen = w.restOpen,
        paceSeconds = w.t.paceSeconds,
        strokeRateMin = w.strokeRateMin,
        strokeRateMax = w.strokeRateMax,
        watts = w.t.watts,
        paceMin = w.t.paceMin,
        paceMax = w.t.paceMax,
        wattsMin = w.t.wattsMin,
        wattsMax = w.t.wattsMax,
        heartRate = w.t.heartRate?.roundToInt(),
        heartRateMin = w.t.heartRateMin?.roundToInt(),
        heartRateMax = w.t.heartRateMax?.roundToInt(),
        heartRateZone = w.t.heartRateZone,
        // the rest step's watts target
        restWatts = w.restWatts,
    )

    private fun reason(step: String?, code: String, value: Int? = null, limit: Int? = null) =
        Pm5Reason(step, code, value, limit)

    private fun rejected(vararg reasons: Pm5Reason) = Pm5Result.Rejected(reasons.toList())

    /**
     * Pace arrives as seconds per km and is halved except on bikeerg and treadmill: 240 s/km
     * becomes 120 on a rower and stays 240 on a bikeerg.
     */
    private fun perMachine(machine: String, perKm: Double): Double =
        if (machine == "bikeerg" || machine == "treadmill") perKm else perKm / 2

    /**
     * Rounds to one decimal place: 123.46 becomes 123.5.
     */
    private fun tenths(v: Double) = (v * 10).roundToInt() / 10.0

    private val ergSports = setOf("ergometer", "rowing")
    private val machines = setOf("rower", "skierg", "bikeerg")
    private val trainerSports = setOf("cycling")
    private val treadmillSports = setOf("running")
}
