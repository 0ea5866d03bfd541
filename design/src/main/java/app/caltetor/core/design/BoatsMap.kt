/*
 * Draws boat markers and the leader's track over map tiles. Boat and track coordinates are merged
 * into one point list that drives the initial fit, and the map is refitted only when a point
 * leaves the viewport. The pinchZoom modifier reads and writes currentView, which the tile window
 * and all drawing follow. Tiles load in a coroutine keyed on the visible window and theme. The
 * canvas paints the background, tiles, track and markers, then the attribution text and border are
 * laid over it.
 */
package app.caltetor.core.design

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Map of boat positions and the leader's track over a tiled basemap, with pan/zoom,
 * labeled boat dots and a small attribution line.
 */
@Composable
fun BoatsMap(
    boats: List<MapBoat>,
    leaderTrack: List<Pair<Double, Double>>,
    tiles: TileSource,
    theme: String,
    attribution: String,
    description: String,
    modifier: Modifier = Modifier,
) {
    // Boats come first, then track points; the list is rebuilt only when either input list
    // changes.
    val points = remember(boats, leaderTrack) {
        boats.map { GeoPoint(it.lat, it.lon) } + leaderTrack.map { GeoPoint(it.first, it.second) }
    }
    // With no points nothing is composed at all, so the modifier, clip and semantics description
    // are not applied either.
    if (points.isEmpty()) return

    val bg = MaterialTheme.colorScheme.surfaceVariant
    val outline = MaterialTheme.colorScheme.outlineVariant
    val primary = MaterialTheme.colorScheme.primary
    val markerFill = MaterialTheme.colorScheme.primary
    val markerText = MaterialTheme.colorScheme.onPrimary
    val staleFill = MaterialTheme.colorScheme.outline
    val density = LocalDensity.current.density
    val textMeasurer = rememberTextMeasurer()

    BoxWithConstraints(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .semantics { contentDescription = description },
    ) {
        // The width and height are in dp; projected coordinates are compared against them and
        // later multiplied by density. For example, x = 100 at density 2.5 becomes 250 px.
        val viewport = Viewport(maxWidth, maxHeight)
        // A single point gets a second, slightly offset one so there is an area to fit.
        val framed = remember(points) {
            // For example, a single point at (10.0, 20.0) is paired with (10.002, 20.003).
            if (points.size >= 2) points else points + GeoPoint(points[0].lat + 0.002, points[0].lon + 0.003)
        }
        // The bounds are only passed on to the gesture handling, together with the fitted view.
        val bounds = RouteBounds.of(framed)
        // Initial fit of the framed points into the viewport.
        var fittedView by remember { mutableStateOf(fitRoute(framed, viewport)) }
        // Current pan/zoom view, starting at the fitted one.
        var currentView by remember { mutableStateOf(fittedView) }
        // Re-fit only when a framed point falls outside the viewport, so user gestures stick.
        LaunchedEffect(framed, viewport) {
            // The ranges are inclusive, so a point lying exactly on an edge counts as inside and
            // does not trigger a refit.
            val inside = currentView.project(framed).all { (x, y) -> x in 0.0..viewport.width && y in 0.0..viewport.height }
            if (!inside) {
                fittedView = fitRoute(framed, viewport)
                currentView = fittedView
            }
        }
        // Tiles loaded for the visible window and theme, merged into those already loaded.
        var tileBitmaps by remember(theme) { mutableStateOf<Map<String, ImageBitmap>>(emptyMap()) }
        // The window is recomputed on every recomposition; the effect below restarts only when it
        // compares unequal to the previous one.
        val window = currentView.tileCoords()
        LaunchedEffect(window, theme) {
            // Loaded tiles are merged with those held so far. A theme change restarts this effect,
            // and the remember(theme) above also resets the map to empty.
            tileBitmaps = tileBitmaps.mergeRetaining(loadTiles(window, theme, tiles))
        }
        Canvas(
            Modifier
                .fillMaxSize()
                .pinchZoom(fittedView, bounds, density, { currentView }, { currentView = it }),
        ) {
            drawRect(bg)
            drawBaseMap(currentView, tileBitmaps, emptyMap(), theme, density)
            // The view is read once, so the track and every marker in this frame use the same
            // projection.
            val view = currentView
            val projected = view.project(leaderTrack.map { GeoPoint(it.first, it.second) })
            // A track of zero or one point draws no line.
            if (projected.size >= 2) {
                val path = Path().apply {
                    projected.forEachIndexed { i, (x, y) ->
                        val px = (x * density).toFloat(); val py = (y * density).toFloat()
                        if (i == 0) moveTo(px, py) else lineTo(px, py)
                    }
                }
                // The wider white stroke is drawn first so the thinner primary stroke sits on it
                // as a halo; reversing the order would hide the line.
                drawPath(path, Color.White.copy(alpha = 0.85f),
                    style = Stroke(5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
                drawPath(path, primary,
                    style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            val style = TextStyle(color = markerText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            boats.forEach { boat ->
                val (x, y) = view.project(listOf(GeoPoint(boat.lat, boat.lon))).single()
                val center = Offset((x * density).toFloat(), (y * density).toFloat())
                // The 12 dp white circle under the 10 dp fill leaves a 2 dp white ring around each
                // marker.
                drawCircle(Color.White, 12.dp.toPx(), center)
                drawCircle(if (boat.stale) staleFill else markerFill, 10.dp.toPx(), center)
                // Each label is measured on every draw, once per boat.
                val label = textMeasurer.measure(boat.label, style)
                // Subtracting half the measured width and height centers the text on the dot.
                drawText(label, topLeft = Offset(center.x - label.size.width / 2f, center.y - label.size.height / 2f))
            }
        }
        // Drawn after the canvas so it paints on top.
        Text(
            text = attribution,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
        )
        // Frame drawn on top of the map.
        Box(Modifier.fillMaxSize().border(BorderStroke(1.dp, outline), RoundedCornerShape(8.dp)))
    }
}
