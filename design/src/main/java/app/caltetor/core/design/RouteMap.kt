/*
 * Draws a route as a stroked path over web-map tiles, with optional hillshade relief and start and
 * finish markers, inside a rounded, bordered box. RouteMap filters and thins the raw coordinates,
 * fits a MapView to the route and keeps the current view in state. Pinch gestures replace that
 * view through transformed, and each new view's tile list starts a tile load. loadTiles serves
 * tiles from TileCache and fetches the rest in small parallel batches. drawBaseMap then paints
 * whatever tiles have arrived, and the route paths are drawn over them.
 */
package app.caltetor.core.design

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import app.caltetor.core.design.resources.Res
import app.caltetor.core.design.resources.map_reset

import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import org.jetbrains.compose.resources.stringResource

/** Pinch factors closer to 1 than this are ignored. */
internal const val ZOOM_SLOP = 0.01f

/** A zoom this close to the fitted one settles on it exactly. */
internal const val ZOOM_EPSILON = 0.01

/**
 * Negates the red, green and blue channels and keeps alpha, so shading that darkens a light map
 * lightens a dark one instead.
 */
private val INVERT by lazy {
    ColorFilter.colorMatrix(
        ColorMatrix(
            floatArrayOf(
                -1f, 0f, 0f, 0f, 255f,
                0f, -1f, 0f, 0f, 255f,
                0f, 0f, -1f, 0f, 255f,
                0f, 0f, 0f, 1f, 0f,
            ),
        ),
    )
}

/**
 * Fill of the marker at the route's first drawn point.
 */
private val START_COLOR = Color(0xFF16A34A)

/**
 * Fill of the marker at the route's last drawn point.
 */
private val FINISH_COLOR = Color(0xFFDC2626)

/**
 * Size of each fetch batch in loadTiles; a batch must finish completely before the next one
 * starts.
 */
private const val MAX_PARALLEL_TILES = 4

/**
 * Upper bound on the base-map tiles held in composition state by mergeRetaining.
 */
private const val MAX_RETAINED_TILES = 120

/**
 * geoPoints thins any route longer than this, which bounds the path length drawn on each frame.
 */
private const val MAX_ROUTE_POINTS = 1200

/** A route drawn over map tiles, optionally shaded with hillshade relief, with
 * start and finish markers. Pinch zooms and pans the map; a reset label returns it
 * to the route's fitted framing.
 *
 * When [kept] is set, the whole route is drawn dashed behind the kept section. */
@Composable
fun RouteMap(
    latitudes: List<Double?>,
    longitudes: List<Double?>,
    tiles: TileSource,
    theme: String,
    attribution: String,
    relief: Boolean = true,
    modifier: Modifier = Modifier,
    height: Dp = 220.dp,
    kept: IntRange? = null,
) {
    // Holds the filtered, thinned points across recompositions until either input list changes.
    val points =
        remember(latitudes, longitudes) {
            geoPoints(latitudes, longitudes)
        }
    // With fewer than two usable fixes, nothing is emitted at all, not even the empty box or the
    // attribution.
    if (points.size < 2) return
    // The range indexes the raw lists, before filtering, and is clamped to them. For example,
    // 5..20 on a 10-entry list becomes 5..9, while 12..20 becomes empty. The slice is filtered and
    // thinned separately, and an empty result draws only the dashed route, with no solid section
    // and no markers.
    val keptPoints =
        remember(latitudes, longitudes, kept) {
            kept?.let { range ->
                val end = minOf(range.last, latitudes.lastIndex)
                val start = maxOf(range.first, 0)
                if (start..end == IntRange.EMPTY) {
                    emptyList()
                } else {
                    geoPoints(latitudes.slice(start..end), longitudes.slice(start..end))
                }
            }
        }
    val surfaceVariant = MaterialTheme.colorScheme.surfaceVariant
    val outlineVariant = MaterialTheme.colorScheme.outlineVariant
    val primary = MaterialTheme.colorScheme.primary
    val mapped = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
    // Projected and tile coordinates are in dp, and every draw call multiplies them by this value
    // to get pixels.
    val density = LocalDensity.current.density
    BoxWithConstraints(modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(8.dp))) {
        val height = maxHeight
        val width = maxWidth
        // The route's fitted framing: the landing view and the reset target.
        val viewport = Viewport(width, height)
        val fitted = remember(points, viewport) { fitRoute(points, viewport) }
        val bounds = remember(points) { RouteBounds.of(points) }
        // Keyed on the fitted view, so a new route or a resized box drops any pinch or pan and
        // starts from the fitted framing.
        val view = remember(fitted) { mutableStateOf(fitted) }
        // Keyed on the theme and on relief, so a change starts from an empty set.
        val loaded = remember(theme) { mutableStateOf(emptyMap<String, ImageBitmap>()) }
        val shading = remember(relief) { mutableStateOf(emptyMap<String, ImageBitmap>()) }
        // Recomputed on every recomposition. Each effect below restarts only when this list
        // changes, which cancels a load that is still running.
        val needed = view.value.tileCoords()
        LaunchedEffect(needed, theme) {
            // Merging keeps tiles from earlier views, so old tiles stay drawn while new ones load
            // and panning back shows them at once.
            loaded.value = loaded.value.mergeRetaining(loadTiles(needed, theme, tiles))
        }
        // Shading is replaced rather than merged, so it holds only the current window's tiles.
        LaunchedEffect(needed, relief) {
            shading.value =
                if (relief) {
                    loadTiles(needed, MapTheme.HILLSHADE, tiles)
                } else {
                    emptyMap()
                }
        }
        // The gesture reads the view through a lambda, so the pointer handler is not restarted on
        // every view change.
        Canvas(
            Modifier
                .fillMaxSize()
                .pinchZoom(fitted, bounds, density, { view.value }) { view.value = it },
        ) {
            // The first projected point starts the path and each later one adds a straight
            // segment.
            fun pathOf(projected: List<Pair<Double, Double>>): Path {
                val path = Path()
                projected.forEachIndexed { index, (x, y) ->
                    val px = (x * density).toFloat()
                    val py = (y * density).toFloat()
                    if (index == 0) {
                        path.moveTo(px, py)
                    } else {
                        path.lineTo(px, py)
                    }
                }
                return path
            }

            // This fill shows wherever a tile has not loaded.
            drawRect(color = surfaceVariant)
            drawBaseMap(view.value, loaded.value, shading.value, theme, density)
            // Shadows the kept parameter with the resolved point list.
            val kept = keptPoints
            if (kept != null) {
                // The whole route is drawn dashed before the solid section so that it lies
                // underneath.
                val mappedPath = pathOf(view.value.project(points))
                drawPath(
                    path = mappedPath,
                    color = mapped,
                    style =
                        Stroke(
                            width = 3.dp.toPx(),
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                            pathEffect =
                                PathEffect.dashPathEffect(
                                    floatArrayOf(4.dp.toPx(), 4.dp.toPx()),
                                ),
                        ),
                )
            }
            // With a kept section, only that section gets the solid stroke and the markers.
            val target = kept ?: points
            val projected = view.value.project(target)
            val route = pathOf(projected)
            // A wider, translucent white stroke under the primary one outlines the route against
            // any tile colours.
            drawPath(
                path = route,
                color = Color.White.copy(alpha = 0.85f),
                style = Stroke(width = 6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
            drawPath(
                path = route,
                color = primary,
                style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
            // The start and finish markers sit on the first and last projected points of whichever
            // list is drawn solid.
            projected.firstOrNull()?.let { point ->
                drawMarker(Offset((point.first * density).toFloat(), (point.second * density).toFloat()), START_COLOR)
            }
            projected.lastOrNull()?.let { point ->
                drawMarker(Offset((point.first * density).toFloat(), (point.second * density).toFloat()), FINISH_COLOR)
            }
        }
        // Shown only while the view is away from the route's own framing.
        if (view.value != fitted) {
            Text(
                text = stringResource(Res.string.map_reset),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f))
                        .clickable { view.value = fitted }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
        // Always shown, whatever the view.
        Text(
            text = attribution,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
        )
        // Drawn last so the outline lies over the tiles and both labels.
        Box(
            Modifier
                .fillMaxSize()
                .border(BorderStroke(1.dp, outlineVariant), RoundedCornerShape(8.dp)),
        )
    }
}

/**
 * Paints every tile position the view reports, using the base tile and then the shading tile under
 * the same zoom and coordinates. Each size is the rounded far edge minus the rounded near edge, so
 * neighbouring tiles meet with no gap. For example, with density 2.625, left 10 and tilePx 100,
 * the offset is 26 and the far edge is 289, giving a size of 263, and the next tile starts at 289.
 */
fun DrawScope.drawBaseMap(
    view: MapView,
    loaded: Map<String, ImageBitmap>,
    shading: Map<String, ImageBitmap>,
    theme: String,
    density: Float,
) {
    // Any theme name that begins with the dark theme name counts as dark.
    val dark = theme.startsWith(MapTheme.DARK)
    view.forEachTile { x, y, left, top ->
        val topLeft = IntOffset((left * density).roundToInt(), (top * density).roundToInt())
        val size =
            IntSize(
                (((left + view.tilePx) * density).roundToInt() - topLeft.x),
                (((top + view.tilePx) * density).roundToInt() - topLeft.y),
            )
        // Hillshade is multiplied over light maps; on dark maps it is inverted and screened.
        loaded[tileKey(theme, view.tileZoom, x, y)]?.let { drawImage(it, dstOffset = topLeft, dstSize = size) }
        // A tile absent from either map is skipped, and the background fill shows through.
        shading[tileKey(MapTheme.HILLSHADE, view.tileZoom, x, y)]?.let { shade ->
            drawImage(
                image = shade,
                dstOffset = topLeft,
                dstSize = size,
                alpha = if (dark) 0.5f else 0.8f,
                colorFilter = if (dark) INVERT else null,
                blendMode = if (dark) BlendMode.Screen else BlendMode.Multiply,
            )
        }
    }
}

/** Pinch-zoom and pan (see [PointerInputScope.pinchZoom]): the view zooms toward the
 * fingers' centroid and moves with them, reading the current view from [currentView] at
 * each gesture's start and reporting every change to [onView]. */
fun Modifier.pinchZoom(
    fit: MapView,
    bounds: RouteBounds,
    density: Float,
    currentView: () -> MapView,
    onView: (MapView) -> Unit,
): Modifier =
    pointerInput(fit, bounds, density) { pinchZoom(currentView, fit, density, bounds, onView) }

/**
 * A white disc of 5 dp under a 3.5 dp coloured disc leaves a 1.5 dp white ring.
 */
private fun DrawScope.drawMarker(
    center: Offset,
    color: Color,
) {
    drawCircle(Color.White, 5.dp.toPx(), center)
    drawCircle(color, 3.5f.dp.toPx(), center)
}

/** Zooms by [zoomFactor] about the centroid and pans, keeping the centre within
 * half a viewport of the route's bounds. */
fun MapView.transformed(
    zoomFactor: Double,
    panX: Double,
    panY: Double,
    centroidX: Double,
    centroidY: Double,
    bounds: RouteBounds,
): MapView {
    // Adding log2 of the pinch factor changes the zoom by levels, so a factor of 2 adds one level
    // and 0.5 removes one. The result is clamped to the map's zoom limits.
    val newZoom = (zoom + log2(zoomFactor)).coerceIn(BaseMap.MIN_ZOOM.toDouble(), BaseMap.MAX_ZOOM.toDouble())
    // The world's width in dp at the old zoom and at the new zoom.
    val oldWorld = BaseMap.TILE_SIZE * 2.0.pow(zoom)
    val newWorld = BaseMap.TILE_SIZE * 2.0.pow(newZoom)
    // The world fraction under the fingers' centroid, which should stay under the fingers after
    // zooming.
    val anchorX = (originX + centroidX) / oldWorld
    val anchorY = (originY + centroidY) / oldWorld
    // Places the new centre so that the anchor stays under the centroid, then shifts it against
    // the pan. With the centroid at the viewport centre and no pan, the centre stays the same.
    val nextX = anchorX + (viewport.width / 2 - centroidX) / newWorld - panX / newWorld
    val nextY = anchorY + (viewport.height / 2 - centroidY) / newWorld - panY / newWorld
    // Half a viewport expressed as a world fraction, so a bounds edge can reach the viewport
    // centre but go no further.
    val slackX = viewport.width / 2 / newWorld
    val slackY = viewport.height / 2 / newWorld
    return copy(
        newZoom,
        nextX.coerceIn(bounds.minX - slackX, bounds.maxX + slackX),
        nextY.coerceIn(bounds.minY - slackY, bounds.maxY + slackY),
    )
}

/**
 * The same key names a tile both in the state maps and in TileCache, and its theme prefix keeps
 * hillshade and base tiles apart.
 */
fun tileKey(
    theme: String,
    zoom: Int,
    x: Int,
    y: Int,
): String = "$theme/$zoom/$x/$y"

/**
 * Maps longitude -180 to 0 and 180 to 1.
 */
fun mercatorX(lon: Double): Double = (lon + 180.0) / 360.0

/**
 * Clamps to the usual Web Mercator latitude limit, where the world becomes square. The equator
 * gives 0.5, and y decreases northward.
 */
fun mercatorY(lat: Double): Double {
    val clamped = lat.coerceIn(-85.05112878, 85.05112878)
    val s = sin(clamped * PI / 180.0)
    return 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
}

/** The largest zoom that keeps the whole route inside the padded viewport. */
fun fitRoute(
    points: List<GeoPoint>,
    viewport: Viewport,
): MapView {
    val bounds = RouteBounds.of(points)
    // 16 dp is left clear on each side. Each usable extent is at least 1, so a tiny viewport
    // cannot give a zero or negative size.
    val padding = 16.0
    val usableW = (viewport.width - 2 * padding).coerceAtLeast(1.0)
    val usableH = (viewport.height - 2 * padding).coerceAtLeast(1.0)
    val spanX = bounds.maxX - bounds.minX
    val spanY = bounds.maxY - bounds.minY
    // Solves span × TILE_SIZE × 2^zoom = usable for zoom on each axis and takes the tighter one.
    // For example, a ratio of 1024 gives zoom 10. An axis with no span is left unconstrained, and
    // a route at a single spot uses POINT_ZOOM. The zoom is fractional.
    val zoom =
        (
            if (spanX <= 0.0 && spanY <= 0.0) {
                BaseMap.POINT_ZOOM.toDouble()
            } else {
                val fitX = if (spanX > 0.0) usableW / (spanX * BaseMap.TILE_SIZE) else Double.MAX_VALUE
                val fitY = if (spanY > 0.0) usableH / (spanY * BaseMap.TILE_SIZE) else Double.MAX_VALUE
                log2(min(fitX, fitY))
            }
        ).coerceIn(BaseMap.MIN_ZOOM.toDouble(), BaseMap.MAX_ZOOM.toDouble())
    // The view is centred on the middle of the route's bounds.
    return MapView(zoom, (bounds.minX + bounds.maxX) / 2, (bounds.minY + bounds.maxY) / 2, viewport)
}

/** Adds [fresh] as the newest entries and keeps at most [MAX_RETAINED_TILES], dropping the oldest. */
fun Map<String, ImageBitmap>.mergeRetaining(fresh: Map<String, ImageBitmap>): Map<String, ImageBitmap> {
    // Removing the fresh keys first moves re-fetched tiles to the end of the insertion order, so
    // they count as newest. For example, 118 old tiles plus 5 new ones make 123, and the 3 oldest
    // are dropped.
    val merged = (this - fresh.keys) + fresh
    return if (merged.size <= MAX_RETAINED_TILES) {
        merged
    } else {
        merged.entries.toList().takeLast(MAX_RETAINED_TILES).associate { it.key to it.value }
    }
}

/** Cached tiles plus the missing ones, fetched [MAX_PARALLEL_TILES] at a time. */
suspend fun loadTiles(
    window: List<TileCoord>,
    theme: String,
    source: TileSource,
): Map<String, ImageBitmap> {
    // Coordinates that give the same key collapse into one entry.
    val keyed = window.associateBy { tileKey(theme, it.z, it.x, it.y) }
    val cached = keyed.keys.mapNotNull { key -> TileCache.get(key)?.let { key to it } }.toMap()
    val missing = keyed.filterKeys { !cached.containsKey(it) }
    // When every tile is cached, nothing is fetched.
    if (missing.isEmpty()) return cached
    // Batches run one after another, and the tiles within a batch are fetched concurrently on the
    // Default dispatcher.
    val fetched =
        missing.entries.chunked(MAX_PARALLEL_TILES).flatMap { batch ->
            coroutineScope {
                batch.map { (key, coord) ->
                    async(Dispatchers.Default) { key to fetchTile(source, theme, coord) }
                }.awaitAll()
            }
        }
    // Failed tiles are left out and not cached, so a later load retries them.
    val stored =
        fetched.mapNotNull { (key, bitmap) ->
            bitmap?.let {
                TileCache.put(key, it)
                key to it
            }
        }.toMap()
    // The result holds only tiles from this window, and every one of them is keyed for the
    // requested theme.
    return cached + stored
}

/** A failed or undecodable tile yields null. */
internal suspend fun fetchTile(
    source: TileSource,
    theme: String,
    coord: TileCoord,
): ImageBitmap? =
    try {
        // A null response also gives null, the same as a decoding or fetch failure.
        source.tile(theme, coord.z, coord.x, coord.y)?.decodeToImageBitmap()
    } catch (e: Exception) {
        null
    }

/** Pairs the coordinates, dropping missing, (0, 0) and out-of-range fixes, and thins the result. */
fun geoPoints(
    latitudes: List<Double?>,
    longitudes: List<Double?>,
): List<GeoPoint> {
    // Pairs are zipped, so the longer list's extra entries are ignored.
    val points =
        latitudes.zip(longitudes).mapNotNull { (lat, lon) ->
            when {
                lat == null || lon == null -> null
                // (0, 0) is treated as a missing fix rather than a real position.
                lat == 0.0 && lon == 0.0 -> null
                lat < -90.0 || lat > 90.0 || lon < -180.0 || lon > 180.0 -> null
                else -> GeoPoint(lat, lon)
            }
        }
    // Filtering runs before thinning, so the cap applies to valid points only.
    return downsamplePoints(points, MAX_ROUTE_POINTS)
}

/** Evenly spaced samples, always ending on the last point. */
private fun downsamplePoints(
    points: List<GeoPoint>,
    max: Int,
): List<GeoPoint> {
    // Routes at or under the cap are returned unchanged.
    if (points.size <= max) return points
    // Sample indices are i × step, truncated. For 3000 points with a cap of 1200, the step is 2.5,
    // the indices run 0, 2, 5, 7 and on up to 2997, and the last point is appended, giving 1201
    // points.
    val step = points.size.toDouble() / max
    val thinned = (0 until max).map { points[(it * step).toInt()] }
    return if (thinned.last() == points.last()) thinned else thinned + points.last()
}
