/*
 * Turns raw pointer events into map view updates. Each gesture starts from currentView(), and once
 * movement passes the slop check, every event's zoom, pan and centroid are divided by density and
 * applied through transformed with bounds. The result goes to onView. The local view carries state
 * between events within a gesture.
 */
package app.caltetor.core.design

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/**
 * Pinch/pan-zoom about the gesture centroid.
 *
 * A single finger only takes over the gesture while the view is zoomed in
 * past [fit]; otherwise two or more fingers are needed.
 */
suspend fun PointerInputScope.pinchZoom(
    currentView: () -> MapView,
    fit: MapView,
    density: Float,
    bounds: RouteBounds,
    onView: (MapView) -> Unit,
) {
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false)
        var pinching = false
        var view = currentView()
        // Decides whether one finger may take over; ZOOM_EPSILON keeps tiny drift above fit from
        // counting as zoomed in.
        var zoomedIn = view.zoom > fit.zoom + ZOOM_EPSILON
        do {
            val event = awaitPointerEvent()
            val pressed = event.changes.count { it.pressed }
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            val centroid = event.calculateCentroid(useCurrent = false)
            if (!pinching &&
                (pan.getDistance() > viewConfiguration.touchSlop || abs(zoom - 1f) > ZOOM_SLOP)
            ) {
                // Once set, pinching stays true until every pointer lifts.
                if (pressed > 1 || zoomedIn) pinching = true
            }
            if (pinching && centroid.isSpecified) {
                val next = view.transformed(
                    zoom.toDouble(),
                    pan.x.toDouble() / density,
                    pan.y.toDouble() / density,
                    centroid.x.toDouble() / density,
                    centroid.y.toDouble() / density,
                    bounds,
                )
                // Snaps to fit.zoom when within ZOOM_EPSILON, so zooming back out lands exactly on
                // fit and single-finger panning switches off.
                view = if (abs(next.zoom - fit.zoom) < ZOOM_EPSILON) next.copy(zoom = fit.zoom) else next
                zoomedIn = view.zoom > fit.zoom + ZOOM_EPSILON
                onView(view)
                // Consuming the pressed changes keeps other pointer handlers from acting on them.
                event.changes.forEach { if (it.pressed) it.consume() }
            }
        } while (event.changes.any { it.pressed })
    }
}
