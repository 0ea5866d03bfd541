/*
 * Draws status text across the full width on the primary colour. The text colour comes from the
 * theme's surface rather than from primary: a dark surface gives Surface950, a light one gives
 * white.
 */
package app.caltetor.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

// Full-width bar in the primary colour showing pending-sync text. Pure composable.
@Composable
fun PendingSyncBar(text: String, modifier: Modifier = Modifier) {
  // A surface with luminance 0.05 selects Surface950; one at 0.9 selects white.
  val onPrimary =
    if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) Surface950
    else Color.White
  // Padding comes after background, so the coloured area includes the 16dp by 6dp inset around the
  // text.
  Text(
    text = text,
    color = onPrimary,
    style = MaterialTheme.typography.labelMedium,
    modifier =
      modifier
        .fillMaxWidth()
        .background(MaterialTheme.colorScheme.primary)
        .padding(horizontal = 16.dp, vertical = 6.dp),
  )
}
