/*
 * Compose building blocks for settings-style menus. MenuSection puts a primary-coloured title,
 * optionally led by the club icon, above whatever rows its content emits, all in one full-width
 * column. MenuRow is a full-width clickable column holding the label and an optional smaller hint;
 * colours come from the Material theme except the destructive label, which uses the danger status
 * colour.
 */
package app.caltetor.core.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * One tappable menu row: [label] with an optional [hint] below it. A [destructive] row shows its
 * label in the danger colour.
 */
@Composable
fun MenuRow(
    label: String,
    onClick: () -> Unit,
    hint: String? = null,
    destructive: Boolean = false,
) {
    // heightIn(min = 48.dp) keeps the touch target at the 48 dp Material minimum even with no
    // hint. clickable comes before padding, so the padding is inside the tappable area and the
    // ripple. Role.Button tells accessibility services the row acts as a button.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick, role = Role.Button)
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            label,
            color = if (destructive) CaltetorStatus.colors.danger else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Without a hint only the label is drawn, and the 2 dp spacing is not applied.
        if (hint != null) {
            Text(
                hint,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A titled group of [MenuRow]s. A [club] section marks its title with the club (user group) icon.
 */
@Composable
fun MenuSection(title: String, club: Boolean = false, content: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (club) {
                // contentDescription is null because the icon is decorative; the title text beside
                // it carries the meaning.
                Icon(
                    CaltetorIcons.UserGroup,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(16.dp),
                )
            }
            // Marking the title as a heading lets screen readers jump from section to section.
            Text(
                title,
                modifier = Modifier.semantics { heading() },
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // Rows are emitted into the same column, directly under the title row.
        content()
    }
}
