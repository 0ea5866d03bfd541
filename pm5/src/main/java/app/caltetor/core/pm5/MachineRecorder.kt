/*
 * Contract for a machine session recorder: accept feeds timed input and returns events, while lap,
 * next and stop default to producing none.
 */
package app.caltetor.core.pm5

interface MachineRecorder {
    val live: LiveState

    val strokes: List<RecordedStroke>

    val intervals: List<IntervalSummary>

    fun endedEarly(): Boolean

    val machine: String?

    fun accept(now: Double, input: MachineInput): List<ErgRecorder.Event>

    fun lap(now: Double): List<ErgRecorder.Event> = emptyList()

    fun next(now: Double): List<ErgRecorder.Event> = emptyList()

    fun stop(now: Double): List<ErgRecorder.Event> = emptyList()
}
