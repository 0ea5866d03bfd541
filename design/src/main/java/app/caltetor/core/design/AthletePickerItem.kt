package app.caltetor.core.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Item content of the athlete picker list: one clickable row per athlete.
internal class AthletePickerItem(
    private val items: List<CompareAthleteOption>,
    private val onPick: (CompareAthleteOption) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reads by index, so the index must lie within items.
        val a = items[index]
        // Click action kept across recompositions while onPick and the athlete stay the same.
        val itemClick = remember(onPick, a) { AthletePickAction(onPick, a) }
        // Modifier order matters: clickable comes before padding, so the 12 dp padding is part of
        // the tap area, and heightIn keeps rows at least 48 dp tall.
        Text(
            text = a.name,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(onClick = itemClick)
                .padding(vertical = 12.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
