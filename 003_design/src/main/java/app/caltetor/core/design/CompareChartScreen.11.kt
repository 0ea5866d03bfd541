package app.caltetor.core.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person2
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.chart_compare_no_athletes
import app.caltetor.core.design.resources.chart_compare_search_athletes
import org.jetbrains.compose.resources.stringResource

/** Athlete picker body: a single-line search field above the selectable list, or the empty-copy row. */
@Composable
private fun AthletePickerContent(
    shown: List<CompareAthleteOption>,
    onPick: (CompareAthleteOption) -> Unit,
    query: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            label = { Text(stringResource(Res.string.chart_compare_search_athletes)) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        // The search field stays above the empty message, so the query can still be edited.
        if (shown.isEmpty()) {
            Message(stringResource(Res.string.chart_compare_no_athletes))
        } else {
            // The height cap lets the list scroll within 320 dp instead of growing with the number
            // of athletes.
            LazyColumn(
                modifier = Modifier.heightIn(max = 320.dp),
            ) {
                // Keys are athlete ids, so each id must be unique within shown; duplicate keys
                // make the lazy list throw.
                items(shown, key = { it.id }) { athlete ->
                    ActionMenu(
                        label = athlete.displayName,
                        icon = Icons.Outlined.Person2,
                        onClick = { onPick(athlete) },
                        menuWidth = 320.dp,
                    )
                }
            }
        }
    }
}

/** Text of a compare menu item. */
@Composable
private fun CompareMenuItemText(text: String) {
    Text(text)
}

/** Closes the compare menu, then runs the item's action. */
private fun compareMenuItemClick(onClick: () -> Unit, open: MutableState<Boolean>) {
    // Cleared before the action, so the menu stays closed if onClick throws, and an action that
    // sets open back to true wins.
    open.value = false
    onClick()
}
