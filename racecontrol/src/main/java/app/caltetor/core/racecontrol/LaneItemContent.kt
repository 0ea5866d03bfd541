/*
 * Renders one lane row, matching it against the latest race frame and toggling its number in the
 * shared selection.
 */
package app.caltetor.core.racecontrol

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import app.caltetor.proto.v1.erg.LaneState
import app.caltetor.proto.v1.erg.RaceFrame

/**
 * One lane row of the race control list: shows the lane's live place and distance
 * from the current frame, and toggles the lane in the selection.
 */
private class LaneItemContent(
    private val items: List<Any>,
    private val step: String,
    private val frame: State<RaceFrame?>,
    private val selected: MutableState<Set<Int>>,
    val laneDetail: @Composable (LaneState) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item here must be a LaneState, or the cast throws.
        val lane = items[index] as LaneState
        // Without a frame or matching lane, place and distance stay null.
        val projected = frame.value?.lanes?.find { it.lane == lane.lane }
        val pos = projected?.place
        // toInt drops fractions: 412.9 becomes 412.
        val meters = projected?.distance_m?.toInt()
        val active = step in setOf("ready", "racing", "false_start")
        val isSel = selected.value.contains(lane.lane)
        // Reused across recompositions until the lane changes; it reads the current selection when
        // called.
        val toggle = remember(lane) {
            { on: Boolean -> selected.value = if (on) selected.value + lane.lane else selected.value - lane.lane }
        }
        LaneRow(lane, pos, meters, active, isSel, toggle) { laneDetail(lane) }
    }
}
