package app.caltetor.core.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * Runs [onReturn] each time the host surface comes back to the foreground
 * - but skips the *first* resume of the surface's own lifetime, which is
 * its initial appearance rather than a return worth reacting to.
 *
 * `onReturn` is read through [rememberUpdatedState], so the effect always
 * calls the latest lambda without being restarted.
 */
@Composable
public fun OnForegroundReturn(onReturn: () -> Unit) {
  val currentOnReturn by rememberUpdatedState(onReturn)
  // Held in remember, so it resets when this leaves composition; the next resume then counts as
  // first again.
  var sawFirstResume by remember { mutableStateOf(false) }
  LifecycleResumeEffect(Unit) {
    if (sawFirstResume) {
      currentOnReturn()
    } else {
      sawFirstResume = true
    }
    // Nothing to undo on pause; the flag must survive pauses.
    onPauseOrDispose {}
  }
}
