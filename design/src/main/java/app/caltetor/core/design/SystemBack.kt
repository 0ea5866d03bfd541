package app.caltetor.core.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.backhandler.BackHandler

/**
 * Cross-platform system-back interception hook.
 *
 * Wrap a screen in `SystemBack(enabled = showOverlay) { dismiss() }`
 * to make the OS-back do whatever the in-app back arrow does.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun SystemBack(enabled: Boolean = true, onBack: () -> Unit) {
    // When disabled, back falls through to the next handler or the system default.
    BackHandler(enabled, onBack)
}
