package app.caltetor.core.design

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Pointer handling for the plot area: moves the crosshair to the day under
// the first pointer while it stays pressed, consuming each move.
internal suspend fun AwaitPointerEventScope.crosshairGesture(onCrosshair: (Int) -> Unit, days: Int) {
    val initial = awaitFirstDown()
    // The day is set on the first press, before any movement.
    onCrosshair(offsetAt(initial.position.x, size.width.toFloat(), days))
    while (true) {
        val event = awaitPointerEvent()
        // Ends when no change arrives or the first pointer lifts; no null is sent.
        val change = event.changes.firstOrNull() ?: break
        if (!change.pressed) break
        onCrosshair(offsetAt(change.position.x, size.width.toFloat(), days))
        change.consume()
    }
}
