package app.caltetor.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

// Error-coloured bar shown for a sync write the server rejected. Tap to dismiss.
@Composable
fun RejectedSyncBar(text: String, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
  // Background and clickable come before padding, so the colour and the tap target cover the whole
  // padded bar, not just the text. A tap anywhere on it calls onDismiss.
  Text(
    text = text,
    color = MaterialTheme.colorScheme.onErrorContainer,
    style = MaterialTheme.typography.labelMedium,
    modifier =
      modifier
        .fillMaxWidth()
        .background(MaterialTheme.colorScheme.errorContainer)
        // Role.Button so accessibility services announce it as a button.
        .clickable(onClick = onDismiss, role = Role.Button)
        .padding(horizontal = 16.dp, vertical = 10.dp),
  )
}
