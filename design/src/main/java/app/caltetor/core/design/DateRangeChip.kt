package app.caltetor.core.design

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.common_cancel
import app.caltetor.core.design.resources.common_ok
import app.caltetor.core.design.resources.date_range_any
import app.caltetor.core.design.resources.date_range_custom
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn
import org.jetbrains.compose.resources.stringResource

/**
 * Single chip opening a menu of "Any date", the [presets] and "Custom".
 * The chip reads the preset's own label when [from] matches one, "from–to" dates for
 * a custom range, or [prompt] when no range is set (see [matchingPreset]). [onChange] is invoked with
 * the new bounds: a preset passes only its start date, "Custom" passes the picked range and
 * "Any date" passes nulls to reset.
 */
@Composable
public fun DateRangeChip(
    /** Lower bound inclusive, or null when no lower bound is set. */
    from: LocalDate?,
    /** Upper bound inclusive, or null when the range is open-ended or unset. */
    to: LocalDate?,
    presets: List<DateRangePreset>,
    prompt: String,
    pickerTitle: String,
    onChange: (from: LocalDate?, to: LocalDate?) -> Unit,
) {
    // Kept across recompositions, so preset starts, matching and labels all use the same day.
    val today = remember { Clock.System.todayIn(TimeZone.currentSystemDefault()) }
    var open by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }

    val preset = matchingPreset(
        from = from,
        to = to,
        presets = presets,
        today = today,
    )
    // True for any set bound without a matching preset, including an end with no start.
    val custom = preset == null && (from != null || to != null)
    val label: String =
        preset?.label
            ?: if (custom) rangeLabel(from, to, today)
            else prompt

    Box {
        FilterChip(
            selected = preset != null || custom,
            onClick = { open = true },
            label = { Text(label) },
            leadingIcon = { Icon(Icons.Filled.DateRange, contentDescription = null) },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
        )

        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            val anyLabel = stringResource(Res.string.date_range_any)
            // Checked only when neither bound is set.
            RangeMenuOption(anyLabel, from == null && to == null) {
                onChange(null, null)
                open = false
            }
            presets.forEach { p ->
                RangeMenuOption(p.label, preset == p) {
                    // The end is left null so that matchingPreset recognises this selection as the
                    // preset again.
                    onChange(p.start(today), null)
                    open = false
                }
            }
            HorizontalDivider()
            val customLabel = stringResource(Res.string.date_range_custom)
            RangeMenuOption(customLabel, custom) {
                // The menu is closed first so that the dialog does not open on top of it.
                open = false
                picking = true
            }
        }
    }

    if (picking) {
        RangeDialog(
            from = from,
            // An open-ended range is shown as ending today.
            to = to ?: from?.let { today },
            today = today,
            title = pickerTitle,
            onDismiss = { picking = false },
            onPick = { f, t ->
                onChange(f, t)
                picking = false
            },
        )
    }
}

/**
 * Picks the preset whose **start date** equals [from], or null when [from] is unset or [to] is set.
 */
public fun matchingPreset(
    from: LocalDate?,
    to: LocalDate?,
    presets: List<DateRangePreset>,
    today: LocalDate,
): DateRangePreset? = when {
    // Presets only ever set a start, so any range with an end is never a preset, even when its
    // start equals a preset's start.
    to != null || from == null -> null
    else -> presets.firstOrNull { it.start(today) == from }
}

/** Chip text for an arbitrary range: `from–to` dates, a missing bound as "…", with years when any bound is not in the current year. */
public fun rangeLabel(from: LocalDate?, to: LocalDate?, today: LocalDate): String {
    // A single bound outside the current year puts the year on both dates, so the two halves stay
    // in the same format.
    val withYear = listOfNotNull(from, to).any { it.year != today.year }
    // Equal bounds show one date instead of "d–d".
    return if (from != null && from == to) dayLabel(withYear, from)
    else "${dayLabel(withYear, from)}–${dayLabel(withYear, to)}"
}

private fun dayLabel(withYear: Boolean, d: LocalDate?): String = when {
    d == null -> "…"
    else -> numericDate(d, withYear)
}

/** Zero-padded `dd.mm.` date, followed by the year when [withYear]. */
internal fun numericDate(date: LocalDate, withYear: Boolean): String {
    // Day 5 of month 3 gives "05.03.", or "05.03." followed by the year when withYear is set.
    val d = date.dayOfMonth.toString().padStart(2, '0')
    val m = date.monthNumber.toString().padStart(2, '0')
    return if (withYear) "$d.$m.${date.year}" else "$d.$m."
}

/**
 * Material 3 [DateRangePicker] dialog, opened in input mode with the mode toggle shown,
 * with cancel/confirm actions.
 */
@Composable
private fun RangeDialog(
    from: LocalDate?,
    to: LocalDate?,
    today: LocalDate,
    title: String,
    onDismiss: () -> Unit,
    onPick: (from: LocalDate, to: LocalDate) -> Unit,
) {
    // The picker works in UTC-midnight millis, so both bounds are converted at UTC start of day.
    // Using the system zone here would shift the shown day by one wherever the offset is not zero.
    val state = rememberDateRangePickerState(
        initialSelectedStartDateMillis = from?.atStartOfDayIn(TimeZone.UTC)?.toEpochMilliseconds(),
        initialSelectedEndDateMillis = to?.atStartOfDayIn(TimeZone.UTC)?.toEpochMilliseconds(),
        yearRange = 2000..(today.year + 1),
        initialDisplayMode = DisplayMode.Input,
        selectableDates = object : SelectableDates {},
    )

    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = state.selectedStartDateMillis != null,
                onClick = {
                    val start = state.selectedStartDateMillis
                    if (start != null) {
                        val first = utcDate(start)
                        // The picker may confirm with only a start chosen; that is treated as a
                        // one-day range ending on the start date.
                        val end = state.selectedEndDateMillis?.let { utcDate(it) } ?: first
                        onPick(first, end)
                    }
                },
            ) { Text(stringResource(Res.string.common_ok)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(Res.string.common_cancel)) }
        },
    ) {
        DateRangePicker(
            state = state,
            modifier = Modifier.weight(1f),
            title = { Text(text = title, modifier = Modifier.padding(start = 24.dp, top = 16.dp, end = 12.dp)) },
            showModeToggle = true,
        )
    }
}

/**
 * Must stay UTC to mirror the conversion into the picker; otherwise a picked day comes back as the
 * day before or after.
 */
internal fun utcDate(millis: Long): LocalDate =
    Instant.fromEpochMilliseconds(millis).toLocalDateTime(TimeZone.UTC).date

@Composable
private fun RangeMenuOption(text: String, checked: Boolean, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(text) },
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp),
        leadingIcon = {
            if (checked) Icon(Icons.Filled.Check, contentDescription = null)
            else Spacer(Modifier.size(24.dp))
        },
    )
}
