package app.caltetor.core.design

import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.suunto_compatible
import app.caltetor.core.design.resources.suunto_compatible_opens
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** Suunto compatibility mark target. */
const val SUUNTO_URL = "https://www.suunto.com"

// Logo drawable; while it is null the text label is shown instead.
private var SUUNTO_LOGO: DrawableResource? = null

/**
 * The SUUNTO COMPATIBLE mark plus an external-link icon; tapping it opens
 * the Suunto website.
 *
 * Renders as a 48dp-high touch target regardless of the small glyph size.
 * The children's semantics are cleared and a single labelled Button node is
 * exposed for the whole composable, while the visual logo + arrow stay inside.
 */
@Composable
fun SuuntoCompatibleMark(modifier: Modifier = Modifier) {
    // Captured during composition so the click lambda can call it without reading a composition
    // local.
    val uriHandler = LocalUriHandler.current
    val label = stringResource(Res.string.suunto_compatible)
    // Spoken label kept separate from the visible one; only this string is announced, because the
    // children's semantics are cleared below.
    val a11y = stringResource(Res.string.suunto_compatible_opens)
    // One tint shared by the fallback text and the arrow keeps the two glyphs matching.
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier.heightIn(min = 48.dp)
            .clickable { uriHandler.openUri(SUUNTO_URL) }
            // This one parent node carries the contentDescription + Button role.
            .clearAndSetSemantics {
                contentDescription = a11y
                role = Role.Button
            },
    ) {
        // The Image and the Text fallback both carry no semantics of their own, so swapping them
        // leaves the announced label unchanged.
        SUUNTO_LOGO?.let { logo ->
            Image(
                painter = painterResource(logo),
                contentDescription = null,
                modifier = Modifier.heightIn(max = 20.dp),
            )
        } ?: Text(
            text = label,
            color = tint,
            style = MaterialTheme.typography.bodySmall,
        )
        // A null description suits this icon, since the parent node already says the link opens
        // externally.
        Icon(
            CaltetorIcons.ExternalLink,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(14.dp),
        )
    }
}
