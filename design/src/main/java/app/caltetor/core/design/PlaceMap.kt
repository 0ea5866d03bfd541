package app.caltetor.core.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sinh

/** Below this zoom a tap zooms in on the tapped point instead of picking it. */
const val PICK_ZOOM = 13.0

/** The whole world in normalised Mercator coordinates. */
private val WORLD = RouteBounds(0.0, 1.0, 0.0, 1.0)

/**
 * A tiled map of one place with pan, zoom and tap, drawn on a Compose Canvas, with [circles]
 * drawn over the base map.
 */
@Composable
fun PlaceMap(
    frame: MapPoint,
    frameZoom: Double,
    frameRadiusM: Int?,
    circles: List<MapCircle>,
    tiles: TileSource,
    theme: String,
    attribution: String,
    contentDescription: String,
    onTap: (MapPoint) -> Unit,
    modifier: Modifier = Modifier,
    relief: Boolean = true,
    height: Dp = 280.dp,
    minPickZoom: Double = PICK_ZOOM,
) {
    val surface = MaterialTheme.colorScheme.surfaceVariant
    val outline = MaterialTheme.colorScheme.outlineVariant
    val accent = MaterialTheme.colorScheme.primary
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val density = LocalDensity.current.density
    // Gesture detectors are keyed on what replaces the view (frame, zoom, radius, size), density
    // and minPickZoom, not on onTap, so this keeps taps calling the latest onTap without
    // restarting detection.
    val latestOnTap = rememberUpdatedState(onTap)

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(8.dp))
            .semantics { this.contentDescription = contentDescription },
    ) {
        val viewport = Viewport(maxWidth, maxHeight)

        // A new frame or viewport replaces the view and discards any gesture applied to it.
        var view by remember(frame, frameZoom, frameRadiusM, viewport) {
            // A radius, when given, overrides frameZoom.
            val zoom = if (frameRadiusM != null) zoomForRadius(frame.lat, frameRadiusM, viewport) else frameZoom
            mutableStateOf(viewAt(frame, zoom, viewport))
        }
        // Keyed on theme so a theme change drops images drawn in the old theme.
        var tileImages by remember(theme) { mutableStateOf(mapOf<String, ImageBitmap>()) }
        var reliefTiles by remember(relief) { mutableStateOf(mapOf<String, ImageBitmap>()) }

        val coords = view.tileCoords()
        LaunchedEffect(coords, theme) {
            // Changing coords or theme cancels a load still in flight and starts a new one.
            tileImages = tileImages.mergeRetaining(loadTiles(coords, theme, tiles))
        }
        LaunchedEffect(coords, relief) {
            // With relief off nothing loads, and remember(relief) has already emptied the map.
            if (relief) reliefTiles = reliefTiles.mergeRetaining(loadTiles(coords, MapTheme.HILLSHADE, tiles))
        }

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                // Pinch and drag move the view; a tap picks a place or zooms in on it.
                .pointerInput(frame, frameZoom, frameRadiusM, viewport, density) {
                    // Pan and centroid arrive in pixels and are divided into dp, the unit MapView
                    // works in. Rotation is ignored.
                    detectTransformGestures(panZoomLock = false) { centroid, pan, zoomChange, rotationChange ->
                        view = view.transformed(
                            zoomChange.toDouble(),
                            pan.x.toDouble() / density,
                            pan.y.toDouble() / density,
                            centroid.x.toDouble() / density,
                            centroid.y.toDouble() / density,
                            WORLD,
                        )
                    }
                }
                .pointerInput(frame, frameZoom, frameRadiusM, viewport, density, minPickZoom) {
                    detectTapGestures { offset ->
                        val point = view.unproject(offset.x.toDouble() / density, offset.y.toDouble() / density)
                        // Below minPickZoom a tap only recentres one level past the threshold, so
                        // a later tap there picks. At the default that is zoom 14.
                        if (view.zoom < minPickZoom) view = viewAt(point, minPickZoom + 1, view.viewport)
                        else latestOnTap.value(point)
                    }
                },
        ) {
            // Fills the background where tiles have not loaded.
            drawRect(surface)
            drawBaseMap(view, tileImages, reliefTiles, theme, density)
            // Unselected first, so a selected circle is always drawn on top of it.
            for (circle in circles.sortedBy { it.selected }) {
                // project takes a list, so one point is wrapped and unwrapped.
                val (x, y) = view.project(listOf(GeoPoint(circle.center.lat, circle.center.lng))).first()
                val px = (x * density).toFloat()
                val py = (y * density).toFloat()
                // Metres divided by metres per dp gives dp, then times density gives pixels. At
                // the equator and zoom 15 that is about 4.78 m per dp, so a 500 m circle is about
                // 105 dp.
                val radiusPx = (circle.radiusM / metresPerPixel(circle.center.lat, view.zoom) * density).toFloat()
                val ringColor = if (circle.selected) accent else muted
                // Translucent fill, then a white halo, then the coloured ring on top.
                drawCircle(ringColor.copy(alpha = 0.22f), radiusPx, Offset(px, py))
                drawCircle(Color.White.copy(alpha = 0.85f), radiusPx, Offset(px, py), style = Stroke(width = 4.dp.toPx()))
                drawCircle(ringColor, radiusPx, Offset(px, py), style = Stroke(width = 2.dp.toPx()))
            }
        }

        Text(
            attribution,
            modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // Drawn last so the border sits over the canvas and attribution.
        Box(modifier = Modifier.fillMaxSize().border(BorderStroke(1.dp, outline), RoundedCornerShape(8.dp)))
    }
}

// A view centred on the point, with the zoom clamped to 2..17.
fun viewAt(point: MapPoint, zoom: Double, viewport: Viewport): MapView {
    val z = zoom.coerceIn(BaseMap.MIN_ZOOM.toDouble(), BaseMap.MAX_ZOOM.toDouble())
    return MapView(z, mercatorX(point.lng), mercatorY(point.lat), viewport)
}

/** Screen to geographic position, the inverse of [MapView.project]. */
fun MapView.unproject(x: Double, y: Double): MapPoint {
    // World width in dp at this zoom, for example 1024 at zoom 2.
    val world = BaseMap.TILE_SIZE * 2.0.pow(zoom)
    val normalisedX = (originX + x) / world
    val normalisedY = (originY + y) / world
    return MapPoint(lat = inverseMercatorY(normalisedY), lng = inverseMercatorX(normalisedX))
}

fun inverseMercatorX(x: Double): Double = x * 360.0 - 180.0

/**
 * y 0.5 gives latitude 0, and y 0 gives about 85.05.
 */
fun inverseMercatorY(y: Double): Double =
    atan(sinh(PI * (1 - 2 * y))) * 180.0 / PI

private const val EARTH_RADIUS_M = 6_378_137.0

fun metresPerPixel(lat: Double, zoom: Double): Double =
    cos(lat * PI / 180.0) * 2 * PI * EARTH_RADIUS_M / (BaseMap.TILE_SIZE * 2.0.pow(zoom))

/**
 * The zoom at which a circle of [radiusM] spans a third of the viewport's shorter side,
 * clamped to 2..17.
 */
fun zoomForRadius(lat: Double, radiusM: Int, viewport: Viewport): Double {
    val viewportPx = min(viewport.width, viewport.height)
    val metresPerPixelAtZoom0 = cos(lat * PI / 180.0) * 2 * PI * EARTH_RADIUS_M / BaseMap.TILE_SIZE
    // Solves metresPerPixelAtZoom0 / 2^z = 2·radius / (viewportPx/3) for z. For example, at the
    // equator with a 300 dp side and 500 m radius this gives log2(15654), about 13.93. A zero
    // radius gives infinity, which clamps to 17.
    return log2(metresPerPixelAtZoom0 * (viewportPx / 3.0) / (2.0 * radiusM))
        .coerceIn(BaseMap.MIN_ZOOM.toDouble(), BaseMap.MAX_ZOOM.toDouble())
}
