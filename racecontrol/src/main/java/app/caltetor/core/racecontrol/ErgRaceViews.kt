/*
 * Turns race-control wire codes into localized labels and colours, and builds the race summary
 * card and the race control screen. The screen creates one controller per race id with
 * ergRaceControl, starts it while composed and stops it on dispose. It collects two flows from it:
 * state supplies the step and lanes, and frame supplies live place and distance per lane.
 * Transport buttons come from ErgRaceControl.actions(step), and each press goes through send,
 * which awaits control.control and either shows a mapped error or clears the lane selection. Lanes
 * render through LaneRow using the label and colour helpers below, and any code these helpers
 * don't list is shown as its raw string.
 */
package app.caltetor.core.racecontrol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.caltetor.core.auth.AuthSession
import app.caltetor.core.design.CaltetorStatus
import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.cancel
import app.caltetor.core.design.resources.ergrace_action_close_entries
import app.caltetor.core.design.resources.ergrace_action_false_start
import app.caltetor.core.design.resources.ergrace_action_kick
import app.caltetor.core.design.resources.ergrace_action_open_entries
import app.caltetor.core.design.resources.ergrace_action_ready
import app.caltetor.core.design.resources.ergrace_action_restart
import app.caltetor.core.design.resources.ergrace_action_stop
import app.caltetor.core.design.resources.ergrace_action_warm_up
import app.caltetor.core.design.resources.ergrace_code
import app.caltetor.core.design.resources.ergrace_countdown_start
import app.caltetor.core.design.resources.ergrace_entries
import app.caltetor.core.design.resources.ergrace_err_lanes_not_ready
import app.caltetor.core.design.resources.ergrace_err_no_lanes
import app.caltetor.core.design.resources.ergrace_err_not_allowed
import app.caltetor.core.design.resources.ergrace_err_offline
import app.caltetor.core.design.resources.ergrace_err_other
import app.caltetor.core.design.resources.ergrace_lane
import app.caltetor.core.design.resources.ergrace_lane_connected
import app.caltetor.core.design.resources.ergrace_lane_disconnected
import app.caltetor.core.design.resources.ergrace_lane_dropped
import app.caltetor.core.design.resources.ergrace_lane_false_start
import app.caltetor.core.design.resources.ergrace_lane_finished
import app.caltetor.core.design.resources.ergrace_lane_racing
import app.caltetor.core.design.resources.ergrace_lane_ready
import app.caltetor.core.design.resources.ergrace_lane_waiting
import app.caltetor.core.design.resources.ergrace_lanes
import app.caltetor.core.design.resources.ergrace_leg_battery_low
import app.caltetor.core.design.resources.ergrace_leg_firmware
import app.caltetor.core.design.resources.ergrace_leg_other
import app.caltetor.core.design.resources.ergrace_leg_other_machine
import app.caltetor.core.design.resources.ergrace_leg_pm5_disconnected
import app.caltetor.core.design.resources.ergrace_leg_race_commands_refused
import app.caltetor.core.design.resources.ergrace_leg_wrong_machine
import app.caltetor.core.design.resources.ergrace_meters
import app.caltetor.core.design.resources.ergrace_place
import app.caltetor.core.design.resources.ergrace_reason_battery_low
import app.caltetor.core.design.resources.ergrace_reason_busy
import app.caltetor.core.design.resources.ergrace_reason_clock_unstable
import app.caltetor.core.design.resources.ergrace_reason_firmware
import app.caltetor.core.design.resources.ergrace_reason_flywheel_moving
import app.caltetor.core.design.resources.ergrace_reason_no_tach
import app.caltetor.core.design.resources.ergrace_reason_other_machine
import app.caltetor.core.design.resources.ergrace_reason_phone_disconnected
import app.caltetor.core.design.resources.ergrace_reason_pm5_disconnected
import app.caltetor.core.design.resources.ergrace_reason_race_commands_refused
import app.caltetor.core.design.resources.ergrace_reason_wrong_machine
import app.caltetor.core.design.resources.ergrace_step_entries_closed
import app.caltetor.core.design.resources.ergrace_step_entries_open
import app.caltetor.core.design.resources.ergrace_step_false_start
import app.caltetor.core.design.resources.ergrace_step_finished
import app.caltetor.core.design.resources.ergrace_step_racing
import app.caltetor.core.design.resources.ergrace_step_ready
import app.caltetor.core.design.resources.ergrace_step_stopped
import app.caltetor.core.design.resources.ergrace_step_warm_up
import app.caltetor.core.design.resources.ergrace_stop_confirm
import app.caltetor.core.design.resources.ergrace_waiting
import app.caltetor.core.design.resources.ok
import app.caltetor.proto.v1.erg.LaneState
import app.caltetor.proto.v1.erg.RaceSummary
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// Race-control UI: lane grid, transport bar and labels.

@Composable
fun ergRaceStepLabel(step: String): String = when (step) {
    "entries_open" -> stringResource(Res.string.ergrace_step_entries_open)
    "entries_closed" -> stringResource(Res.string.ergrace_step_entries_closed)
    "warm_up" -> stringResource(Res.string.ergrace_step_warm_up)
    "ready" -> stringResource(Res.string.ergrace_step_ready)
    "racing" -> stringResource(Res.string.ergrace_step_racing)
    "false_start" -> stringResource(Res.string.ergrace_step_false_start)
    "finished" -> stringResource(Res.string.ergrace_step_finished)
    "stopped" -> stringResource(Res.string.ergrace_step_stopped)
    else -> step
}

/**
 * Maps a lane status code to its localized text, and any status not listed is shown unchanged.
 * LaneRow uses it together with ergRaceLaneColor for the same status.
 */
@Composable
fun ergRaceLaneLabel(status: String): String = when (status) {
    "waiting" -> stringResource(Res.string.ergrace_lane_waiting)
    "connected" -> stringResource(Res.string.ergrace_lane_connected)
    "ready" -> stringResource(Res.string.ergrace_lane_ready)
    "racing" -> stringResource(Res.string.ergrace_lane_racing)
    "finished" -> stringResource(Res.string.ergrace_lane_finished)
    "false_start" -> stringResource(Res.string.ergrace_lane_false_start)
    "dropped" -> stringResource(Res.string.ergrace_lane_dropped)
    "disconnected" -> stringResource(Res.string.ergrace_lane_disconnected)
    else -> status
}

/**
 * Gives the button text for each action code returned by ErgRaceControl.actions, and unmatched
 * codes show raw. The stop dialog title reuses the same ergrace_action_stop resource as the "stop"
 * button.
 */
@Composable
fun ergRaceActionLabel(action: String): String = when (action) {
    "open_entries" -> stringResource(Res.string.ergrace_action_open_entries)
    "close_entries" -> stringResource(Res.string.ergrace_action_close_entries)
    "warm_up" -> stringResource(Res.string.ergrace_action_warm_up)
    "ready" -> stringResource(Res.string.ergrace_action_ready)
    "restart" -> stringResource(Res.string.ergrace_action_restart)
    "kick" -> stringResource(Res.string.ergrace_action_kick)
    "false_start" -> stringResource(Res.string.ergrace_action_false_start)
    "stop" -> stringResource(Res.string.ergrace_action_stop)
    else -> action
}

/** Reason codes from lane.reasons; unknown keys show raw. Reasons that
 *  [LegReason] parses get a per-leg label with leg and machine. */
@Composable
fun ergRaceReasonLabel(reason: String): String {
    // A null result means LegReason.parse did not treat the code as per-leg, so the plain table
    // below handles it instead.
    val leg = LegReason.parse(reason)
    if (leg != null) {
        // Dedicated per-leg copy for the known blockers; the generic form for everything else.
        return when (leg.reason) {
            "other_machine" -> stringResource(Res.string.ergrace_leg_other_machine, leg.leg, leg.machine)
            "firmware" -> stringResource(Res.string.ergrace_leg_firmware, leg.leg, leg.machine)
            "pm5_disconnected" -> stringResource(Res.string.ergrace_leg_pm5_disconnected, leg.leg, leg.machine)
            "race_commands_refused" ->
                stringResource(Res.string.ergrace_leg_race_commands_refused, leg.leg, leg.machine)
            "wrong_machine" -> stringResource(Res.string.ergrace_leg_wrong_machine, leg.leg, leg.machine)
            "battery_low" -> stringResource(Res.string.ergrace_leg_battery_low, leg.leg, leg.machine)
            else -> stringResource(
                Res.string.ergrace_leg_other, leg.leg, leg.machine, plainReasonLabel(leg.reason),
            )
        }
    }
    // Codes that aren't per-leg go straight to the plain table, so "busy" becomes its localized
    // text and an unlisted "xyz" stays "xyz".
    return plainReasonLabel(reason)
}

/**
 * Used directly for plain codes and also for the reason slot of the generic per-leg message. Codes
 * such as "flywheel_moving", "busy", "clock_unstable", "phone_disconnected" and "no_tach" only get
 * a per-leg message through that generic form.
 */
@Composable
private fun plainReasonLabel(reason: String): String = when (reason) {
    "other_machine" -> stringResource(Res.string.ergrace_reason_other_machine)
    "firmware" -> stringResource(Res.string.ergrace_reason_firmware)
    "pm5_disconnected" -> stringResource(Res.string.ergrace_reason_pm5_disconnected)
    "flywheel_moving" -> stringResource(Res.string.ergrace_reason_flywheel_moving)
    "busy" -> stringResource(Res.string.ergrace_reason_busy)
    "clock_unstable" -> stringResource(Res.string.ergrace_reason_clock_unstable)
    "race_commands_refused" -> stringResource(Res.string.ergrace_reason_race_commands_refused)
    "wrong_machine" -> stringResource(Res.string.ergrace_reason_wrong_machine)
    "battery_low" -> stringResource(Res.string.ergrace_reason_battery_low)
    "phone_disconnected" -> stringResource(Res.string.ergrace_reason_phone_disconnected)
    "no_tach" -> stringResource(Res.string.ergrace_reason_no_tach)
    else -> reason
}

/**
 * "false_start", "disconnected" and "connected" all get the warning colour; "connected" reaches it
 * through the inner check in the else branch. "ready" and "finished" get success, "dropped" gets
 * danger, and every other status, such as "waiting" or "racing", uses onSurfaceVariant.
 */
@Composable
fun ergRaceLaneColor(status: String): Color = when (status) {
    "false_start", "disconnected" -> CaltetorStatus.colors.warning
    "ready", "finished" -> CaltetorStatus.colors.success
    "dropped" -> CaltetorStatus.colors.danger
    else -> if (status == "connected") CaltetorStatus.colors.warning
    else MaterialTheme.colorScheme.onSurfaceVariant
}

/** Summary card for a race. */
@Composable
fun ErgRaceSummaryCard(race: RaceSummary, onOpen: () -> Unit) {
    // The whole card is clickable and calls onOpen.
    OutlinedCard(onClick = onOpen, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(race.name, style = MaterialTheme.typography.titleSmall)
            // Joins the step label, the code text and the entry count with middle dots into one
            // line under the name.
            Text(
                listOf(
                    ergRaceStepLabel(race.step),
                    stringResource(Res.string.ergrace_code, race.code),
                    stringResource(Res.string.ergrace_entries, race.entries),
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Race control: transport bar of step-derived commands + live lane grid.
 * [extra] adds content above the lanes; [laneDetail] adds per-lane content
 * inside a lane row.
 */
@Composable
fun ErgRaceControlScreen(
    session: AuthSession,
    race: RaceSummary,
    onBack: () -> Unit,
    onStepChange: (String) -> Unit = {},
    extra: @Composable () -> Unit = {},
    laneDetail: @Composable (LaneState) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // Keyed on race.id, so recompositions with the same id reuse the controller and a new id
    // builds a fresh one. Its coroutine scope is tied to this composition.
    val control = remember(race.id) { ergRaceControl(session, scope, race.id) }
    // Keyed on the controller, so a new race id stops the old one in onDispose before the new one
    // starts. Leaving the screen always stops the current controller.
    DisposableEffect(control) {
        control.start()
        onDispose { control.stop() }
    }
    // state is nullable until the controller publishes one. While it is null, the step falls back
    // to race.step and the lane list is empty.
    val state by control.state.collectAsState()
    // frame holds live per-lane progress. When it is null, no place or meters are shown.
    val frame by control.frame.collectAsState()
    // Holds the lane numbers ticked for kick and false start. It is only cleared by a successful
    // send or by unticking, not by a step change.
    val selected = remember { mutableStateOf(setOf<Int>()) }
    // Holds the message shown under the transport bar, and every send result overwrites it,
    // including with null.
    var error by remember { mutableStateOf<String?>(null) }
    var confirmStop by remember { mutableStateOf(false) }
    // The live step wins, and the summary's step is used only before the first state arrives.
    val step = state?.step ?: race.step
    // Report step changes to the caller.
    val latestOnStepChange by rememberUpdatedState(onStepChange)
    // Runs once on first composition and again whenever step changes. rememberUpdatedState lets it
    // call the newest callback without restarting the effect.
    LaunchedEffect(step) { latestOnStepChange(step) }

    // Built during composition because stringResource is composable and can't be called inside the
    // coroutine in send.
    val errTexts = mapOf(
        "not_allowed" to stringResource(Res.string.ergrace_err_not_allowed),
        "lanes_not_ready" to stringResource(Res.string.ergrace_err_lanes_not_ready),
        "no_lanes" to stringResource(Res.string.ergrace_err_no_lanes),
        "offline" to stringResource(Res.string.ergrace_err_offline),
    )
    // The message for any returned code missing from errTexts.
    val errOther = stringResource(Res.string.ergrace_err_other)

    // By default no lanes are passed; only the buttons that need a selection pass the ticked
    // lanes.
    fun send(action: String, lanes: List<Int> = emptyList()) {
        // Launched in the composition's scope, so a call still pending when the screen leaves is
        // cancelled.
        scope.launch {
            // null = accepted; otherwise an error code, mapped to a message.
            error = control.control(action, lanes)?.let { errTexts[it] ?: errOther }
            // On success the selection is cleared so the next kick or false start doesn't reuse
            // old lanes. On failure it is kept so the user can retry.
            if (error == null) selected.value = emptySet()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(race.name) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The header shows the live step label, not the one from the summary, plus the race
            // code.
            item {
                Text(
                    "${ergRaceStepLabel(step)} · ${stringResource(Res.string.ergrace_code, race.code)}",
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            item {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The buttons follow the current step, so the bar changes as state updates
                    // arrive.
                    for (action in ErgRaceControl.actions(step)) {
                        // kick and false_start apply to the ticked lanes, so their buttons stay
                        // disabled until at least one lane is ticked.
                        val needsSelection = action == "kick" || action == "false_start"
                        // "stop" only opens the confirmation dialog and sends nothing itself.
                        // "ready" is the one filled button, and every other action is an outlined
                        // button that sends immediately.
                        when (action) {
                            "stop" -> OutlinedButton(
                                onClick = { confirmStop = true },
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = CaltetorStatus.colors.danger),
                            ) { Text(ergRaceActionLabel(action)) }
                            "ready" -> Button(onClick = { send(action) }) {
                                Text(ergRaceActionLabel(action))
                            }
                            else -> OutlinedButton(
                                onClick = { send(action, if (needsSelection) selected.value.toList() else emptyList()) },
                                enabled = !needsSelection || selected.value.isNotEmpty(),
                            ) { Text(ergRaceActionLabel(action)) }
                        }
                    }
                }
            }
            // The error row exists only while there is a message.
            error?.let { msg ->
                item {
                    Text(msg, color = CaltetorStatus.colors.danger)
                }
            }
            // The caller's extra content always gets its own item, even when it draws nothing.
            item { extra() }
            item {
                Text(stringResource(Res.string.ergrace_lanes), style = MaterialTheme.typography.titleSmall)
            }
            // Lanes numbered 0 or below are dropped and the rest are sorted by number, so lanes 3,
            // 0 and 1 show as 1 then 3. A null state gives an empty list.
            val lanes = state?.lanes?.filter { it.lane > 0 }?.sortedBy { it.lane }.orEmpty()
            // With no lanes to show, a waiting message takes the place of the grid.
            if (lanes.isEmpty()) {
                item {
                    Text(
                        stringResource(Res.string.ergrace_waiting),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Rows are keyed by lane number, which lazy lists require to be unique, so each row
            // keeps its identity when the order changes. Progress is found by matching the lane
            // number in frame.
            items(lanes, key = { it.lane }) { lane ->
                val progress = frame?.lanes?.firstOrNull { it.lane == lane.lane }
                // A missing frame entry gives place 0 and null meters, which hides the place
                // column. Distance is truncated, so 512.9 becomes 512.
                LaneRow(
                    lane = lane,
                    place = progress?.place ?: 0,
                    meters = progress?.distance_m?.toInt(),
                    // Lanes are chosen where kick and false start are offered.
                    selectable = step == "ready" || step == "racing" || step == "false_start",
                    selected = lane.lane in selected.value,
                    onSelect = { on ->
                        selected.value = if (on) selected.value + lane.lane else selected.value - lane.lane
                    },
                    detail = { laneDetail(lane) },
                )
            }
        }
    }

    // OK clears the flag and then sends "stop", while cancel or dismissing only clears the flag.
    if (confirmStop) {
        AlertDialog(
            onDismissRequest = { confirmStop = false },
            confirmButton = {
                TextButton(onClick = { confirmStop = false; send("stop") }) {
                    Text(stringResource(Res.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmStop = false }) {
                    Text(stringResource(Res.string.cancel))
                }
            },
            title = { Text(stringResource(Res.string.ergrace_action_stop)) },
            text = { Text(stringResource(Res.string.ergrace_stop_confirm)) },
        )
    }
}

/**
 * Draws one card per lane with an optional checkbox, a text column and a place column on the
 * right. Selection state is owned by the caller and changed only through onSelect.
 */
@Composable
internal fun LaneRow(
    lane: LaneState,
    place: Int?,
    meters: Int?,
    selectable: Boolean,
    selected: Boolean,
    onSelect: (Boolean) -> Unit,
    detail: @Composable () -> Unit,
) {
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The checkbox appears only in steps where the screen marks lanes selectable: ready,
            // racing and false_start.
            if (selectable) {
                Checkbox(checked = selected, onCheckedChange = onSelect)
            }
            // weight(1f) takes the remaining width, which pushes the place column to the end of
            // the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "${stringResource(Res.string.ergrace_lane, lane.lane)} · ${lane.name}",
                    style = MaterialTheme.typography.titleSmall,
                )
                // The status text and its colour come from the same status code.
                Text(
                    ergRaceLaneLabel(lane.status),
                    style = MaterialTheme.typography.labelMedium,
                    color = ergRaceLaneColor(lane.status),
                )
                // An extra line appears only when the lane's countdown_start flag is set.
                if (lane.countdown_start) {
                    Text(
                        stringResource(Res.string.ergrace_countdown_start),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Each reason code is labelled separately and the labels are joined with commas;
                // with no reasons, no line is drawn.
                val reasons = lane.reasons.map { ergRaceReasonLabel(it) }
                if (reasons.isNotEmpty()) {
                    Text(
                        reasons.joinToString(", "),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The caller's per-lane content comes last in the text column.
                detail()
            }
            // A null or zero place hides the whole right column, including the meters.
            if (place != null && place > 0) {
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
                    Text(
                        stringResource(Res.string.ergrace_place, place),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Meters appear only together with a place, and only when the frame gave a
                    // distance.
                    if (meters != null) {
                        Text(
                            stringResource(Res.string.ergrace_meters, meters),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
