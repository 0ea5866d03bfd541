package app.caltetor.core.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.cancel
import app.caltetor.core.design.resources.chart_compare_athlete
import app.caltetor.core.design.resources.chart_compare_empty_pick
import app.caltetor.core.design.resources.chart_compare_from
import app.caltetor.core.design.resources.chart_compare_last_year
import app.caltetor.core.design.resources.chart_compare_other_athlete
import app.caltetor.core.design.resources.chart_compare_previous
import app.caltetor.core.design.resources.chart_compare_remove
import app.caltetor.core.design.resources.confirm
import app.caltetor.core.design.resources.search
import org.jetbrains.compose.resources.stringResource

// Menu of comparison choices; athlete and remove entries appear only when they apply.
@Composable
private fun CompareMenuDropdown(
    open: MutableState<Boolean>,
    onDismiss: () -> Unit,
    comparison: Comparison?,
    onPick: (Comparison?) -> Unit,
    pickingStart: MutableState<Boolean>,
    pickingAthlete: MutableState<Boolean>,
    athletes: List<CompareAthleteOption>,
) {
    DropdownMenu(expanded = open.value, onDismissRequest = onDismiss) {
        compareMenuItem(open, stringResource(Res.string.chart_compare_previous)) {
            onPick(Comparison.PreviousPeriod)
        }
        compareMenuItem(open, stringResource(Res.string.chart_compare_last_year)) {
            onPick(Comparison.LastYear)
        }
        compareMenuItem(open, stringResource(Res.string.chart_compare_from)) {
            setPickingStart(pickingStart, true)
        }
        // Comparing with another athlete is offered only when there is someone to pick.
        if (athletes.isNotEmpty()) {
            HorizontalDivider()
            compareMenuItem(open, stringResource(Res.string.chart_compare_athlete)) {
                setPickingAthlete(pickingAthlete, true)
            }
        }
        // Remove is shown only while a comparison is active; picking it reports null.
        if (comparison != null) {
            HorizontalDivider()
            compareMenuItem(open, stringResource(Res.string.chart_compare_remove)) {
                onPick(null)
            }
        }
    }
}

/**
 * The Material 3 date picker APIs used here require this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CompareDatePickerDialog(
    state: DatePickerState,
    onConfirm: (Comparison?) -> Unit,
    pickingStart: MutableState<Boolean>,
) {
    // Dismissing or cancelling only clears the picking flag and never calls onConfirm, so any
    // active comparison stays as it was.
    DatePickerDialog(
        onDismissRequest = { setPickingStart(pickingStart, false) },
        confirmButton = {
            TextButton(
                enabled = state.selectedDateMillis != null,
                onClick = {
                    state.selectedDateMillis?.let { onConfirm(Comparison.From(utcDay(it))) }
                    setPickingStart(pickingStart, false)
                },
                content = { Text(stringResource(Res.string.confirm)) },
            )
        },
        dismissButton = {
            TextButton(
                onClick = { setPickingStart(pickingStart, false) },
                content = { Text(stringResource(Res.string.cancel)) },
            )
        },
    ) {
        DatePicker(state = state, title = { Text(stringResource(Res.string.chart_compare_from)) })
    }
}

// Closes the athlete picker and compares with the chosen athlete.
private fun pickAthlete(
    onPick: (Comparison?) -> Unit,
    pickingAthlete: MutableState<Boolean>,
    match: CompareAthleteOption,
) {
    // The picker flag is cleared before the pick is reported, matching the order in the date
    // dialog's confirm.
    setPickingAthlete(pickingAthlete, false)
    onPick(Comparison.Athlete(match.id, match.name))
}

// Compare-with-another-athlete picker.
@Composable
private fun AthletePicker(
    athletes: List<CompareAthleteOption>,
    onPick: (CompareAthleteOption) -> Unit,
    onDismiss: () -> Unit,
) {
    // The query lives only as long as the dialog is composed, so reopening the picker starts with
    // an empty search.
    var query by remember { mutableStateOf("") }
    // Recomputed only when the list or the query changes. A blank or whitespace-only query shows
    // every athlete; otherwise the trimmed query is matched case-insensitively anywhere in the
    // name, so " ann " matches "Joanna".
    val filtered = remember(athletes, query) {
        val needle = query.trim()
        if (needle.isEmpty()) {
            athletes
        } else {
            athletes.filter { it.name.contains(needle, ignoreCase = true) }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.chart_compare_other_athlete)) },
        text = {
            Column {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text(stringResource(Res.string.search)) },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                // Shown both when no athletes are given and when the query matches none.
                if (filtered.isEmpty()) {
                    Text(
                        stringResource(Res.string.chart_compare_empty_pick),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // A fixed height keeps the dialog the same size while filtering changes how
                    // many rows there are.
                    LazyColumn(modifier = Modifier.height(320.dp)) {
                        // Keys are athlete ids, so they must be unique: Compose throws on
                        // duplicate keys in a lazy list. Keying by id also keeps each row's
                        // identity while filtering reshuffles positions.
                        items(filtered, key = { it.id }) { option ->
                            Text(
                                option.name,
                                style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onPick(option) }
                                    .padding(vertical = 12.dp),
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss, content = { Text(stringResource(Res.string.cancel)) })
        },
    )
}
