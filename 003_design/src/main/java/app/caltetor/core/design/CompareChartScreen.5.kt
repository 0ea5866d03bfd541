package app.caltetor.core.design

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime

@Composable
private fun CompareMenu(
    active: Comparison,
    athletes: List<CompareAthleteOption>,
    today: LocalDate,
    onPick: (Comparison) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    var pickingStart by remember { mutableStateOf(false) }
    var pickingAthlete by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text("Compare") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(
                text = { Text("None") },
                onClick = {
                    open = false
                    onPick(Comparison.None)
                },
            )
            DropdownMenuItem(
                text = { Text("Previous period") },
                onClick = {
                    open = false
                    onPick(Comparison.PreviousPeriod)
                },
            )
            DropdownMenuItem(
                text = { Text("Last year") },
                onClick = {
                    open = false
                    onPick(Comparison.LastYear)
                },
            )
            // These two entries only open a second step. onPick runs later, from the dialog, and
            // never runs if the dialog is cancelled.
            DropdownMenuItem(
                text = { Text("From…") },
                onClick = {
                    open = false
                    pickingStart = true
                },
            )
            DropdownMenuItem(
                text = { Text("Athlete…") },
                onClick = {
                    open = false
                    pickingAthlete = true
                },
            )
        }
    }
    if (pickingStart) {
        // Encoded the same UTC-midnight way as the picker expects. This is null unless a From
        // comparison is active, so the picker then opens with no date selected.
        val initial =
            (active as? Comparison.From)?.start
                ?.atStartOfDayIn(TimeZone.UTC)
                ?.toEpochMilliseconds()
        // Today is never selectable; the latest allowed day is yesterday. The years shown run from
        // 2000 to the current year.
        val datePicker =
            rememberDatePickerState(
                initialSelectedDateMillis = initial,
                yearRange = 2000..today.year,
                selectableDates =
                    object : SelectableDates {
                        // Past days only.
                        override fun isSelectableDate(utcTimeMillis: Long): Boolean = utcDay(utcTimeMillis) < today
                    },
            )
        DatePickerDialog(
            onDismissRequest = { pickingStart = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        pickingStart = false
                        datePicker.selectedDateMillis?.let { millis ->
                            onPick(Comparison.From(utcDay(millis)))
                        }
                    },
                ) {
                    Text("Apply")
                }
            },
            dismissButton = {
                TextButton(onClick = { pickingStart = false }) { Text("Cancel") }
            },
        ) {
            DatePicker(state = datePicker)
        }
    }
    if (pickingAthlete) {
        AthletePicker(
            athletes = athletes,
            onDismiss = { pickingAthlete = false },
            onPick = { athlete ->
                pickingAthlete = false
                onPick(Comparison.WithAthlete(athlete.athleteId, athlete.name))
            },
        )
    }
}

/**
 * The date picker reports days as UTC-midnight milliseconds, so this reads them back in UTC. Using
 * the device zone west of UTC would turn that midnight into the previous evening, one day early.
 */
private fun utcDay(millis: Long): LocalDate = Instant.fromEpochMilliseconds(millis).toLocalDateTime(TimeZone.UTC).date
