/*
 * Renders a title beside a small lock icon, both tinted with the theme's onSurfaceVariant color.
 * The row replaces its children's semantics with one description, a label chosen by forCoach
 * joined to the title. The wrap flag switches between one ellipsized line centred with the icon
 * and unlimited lines aligned to the top.
 */
package app.caltetor.core.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.synced_title_for_athlete
import app.caltetor.core.design.resources.synced_title_for_coach

import org.jetbrains.compose.resources.stringResource

/**
 * A source title shown with a lock icon, described for accessibility with a
 * viewer-specific label. Renders nothing when there is no title.
 */
@Composable
fun HiddenSourceTitle(
    title: String?,
    modifier: Modifier = Modifier,
    forCoach: Boolean = false,
    wrap: Boolean = false,
) {
    // Null, empty or whitespace-only titles return before any layout, so no bare icon appears.
    if (title.isNullOrBlank()) return
    val description =
        stringResource(if (forCoach) Res.string.synced_title_for_coach else Res.string.synced_title_for_athlete)
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
    // clearAndSetSemantics drops the icon's and text's own semantics, so a label "X" and title
    // "Race" are read as "X: Race".
    Row(
        modifier = modifier.clearAndSetSemantics { contentDescription = "$description: $title" },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = if (wrap) Alignment.Top else Alignment.CenterVertically,
    ) {
        // In wrap mode the 2dp top padding lines the icon up with the first line of text.
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.padding(top = if (wrap) 2.dp else 0.dp).size(14.dp),
            tint = tint,
        )
        // Int.MAX_VALUE lets wrapped text take as many lines as it needs, so the ellipsis only
        // shows in single-line mode.
        Text(
            text = title,
            color = tint,
            style = MaterialTheme.typography.bodySmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (wrap) Int.MAX_VALUE else 1,
        )
    }
}
