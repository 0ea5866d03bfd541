/*
 * Renders RouteMap, BoatsMap and PlaceMap against a fake TileSource that records the key of every
 * tile it is asked for. The tests check that each map requests exactly the window that
 * fitRoute(...).tileCoords() produces for its points and size. They also check that a redrawn map
 * takes loaded tiles from the shared cache and asks again only for failed ones, and that PlaceMap
 * taps first zoom in and then report a point. Two further tests call loadWindowTiles and TileCache
 * directly. Each test uses its own theme or key prefix, so a tile cached by one test cannot answer
 * another's request.
 */
package app.caltetor.core.design

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentLinkedQueue
import javax.imageio.ImageIO
import kotlin.math.pow
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test

class MapsTest {
    @get:Rule
    val rule = createComposeRule()

    /** Serves a one-pixel PNG, or nothing for the keys in [failing], and records every request. */
    private class Tiles(val failing: Set<String> = emptySet()) : TileSource {
        // A concurrent queue, because tiles can be fetched from several coroutines while the test
        // thread reads the queue.
        val requests = ConcurrentLinkedQueue<String>()

        override suspend fun tile(theme: String, z: Int, x: Int, y: Int): ByteArray? {
            val key = tileKey(theme, z, x, y)
            requests += key
            // Null stands for a fetch that failed.
            return if (key in failing) null else PNG
        }
    }

    private fun keys(theme: String, window: List<TileCoord>) = window.map { tileKey(theme, it.z, it.x, it.y) }

    @Test
    fun routeMapLoadsItsFittedWindowAndRetriesOnlyFailedTiles() {
        val lats = listOf(47.0, 47.01)
        val lons = listOf(8.0, 8.02)
        // The same window the map should compute for itself: the same points and a 300 by 200
        // viewport matching the Box width and map height.
        val window = fitRoute(geoPoints(lats, lons), Viewport(300.0, 200.0)).tileCoords()
        val failed = keys("route", window).first()
        val tiles = Tiles(setOf(failed))
        var shown by mutableStateOf(true)
        rule.setContent {
            if (shown) Box(Modifier.width(300.dp)) { RouteMap(lats, lons, tiles, "route", "©", height = 200.dp) }
        }
        // A route map asks for every tile of the window twice, once in its own theme and once in
        // the hillshade theme.
        val expected = keys("route", window) + keys("hillshade", window)
        // Loads run asynchronously, so the test waits for the count before comparing. Comparing as
        // sets ignores the order of requests.
        rule.waitUntil(5_000) { tiles.requests.size >= expected.size }
        assertEquals(expected.toSet(), tiles.requests.toSet())
        // Drawn anew, the map takes the loaded tiles from the cache and asks again for the failed one.
        tiles.requests.clear()
        // Taking the map out of composition and putting it back gives a fresh composition; only
        // TileCache carries over between the two.
        rule.runOnIdle { shown = false }
        rule.runOnIdle { shown = true }
        rule.waitUntil(5_000) { failed in tiles.requests }
        rule.waitForIdle()
        // Exactly one request, the failed tile: failures are not kept in the cache.
        assertEquals(listOf(failed), tiles.requests.toList())
    }

    @Test
    fun boatsMapLoadsTheWindowFittedToItsBoats() {
        val boats = listOf(MapBoat("1", 52.0, 13.0), MapBoat("2", 52.004, 13.01, stale = true))
        val tiles = Tiles()
        rule.setContent {
            // The fit covers both the boats and the extra coordinate pairs, so both feed into the
            // expected window.
            BoatsMap(boats, listOf(52.0 to 13.0, 52.002 to 13.005), tiles, "boats", "©", "boats", Modifier.size(300.dp, 200.dp))
        }
        val points = boats.map { GeoPoint(it.lat, it.lon) } + listOf(GeoPoint(52.0, 13.0), GeoPoint(52.002, 13.005))
        val expected = keys("boats", fitRoute(points, Viewport(300.0, 200.0)).tileCoords())
        rule.waitUntil(5_000) { tiles.requests.size >= expected.size }
        assertEquals(expected.toSet(), tiles.requests.toSet())
    }

    @Test
    fun placeMapTapZoomsInBelowThePickZoomThenReportsThePointUnderIt() {
        val frame = MapPoint(47.0, 8.0)
        val picked = mutableListOf<MapPoint>()
        rule.setContent {
            PlaceMap(frame, 10.0, null, emptyList(), Tiles(), "place", "©", "place", { picked += it }, relief = false)
        }
        val map = rule.onNodeWithContentDescription("place")
        // The frame's zoom is 10, below the pick zoom, so this tap zooms in and reports nothing.
        map.performTouchInput { click(center) }
        rule.runOnIdle { assertEquals(emptyList(), picked) }
        map.performTouchInput { click(center + Offset(40f, 0f)) }
        rule.runOnIdle {
            // Recentred on the first tap at PICK_ZOOM + 1, where 40 px east is this many degrees.
            val degrees = 40 / rule.density.density * 360.0 / (256 * 2.0.pow(PICK_ZOOM + 1))
            // The second tap moved only east of the centre, so the latitude is the frame's own and
            // only the longitude shifts.
            assertEquals(frame.lat, picked.single().lat, 1e-6)
            assertEquals(frame.lng + degrees, picked.single().lng, 1e-6)
        }
    }

    @Test
    fun placeMapTapsActOnTheNewFrameTheHostGivesIt() {
        var frame by mutableStateOf(MapPoint(47.07, 8.34))
        val picked = mutableListOf<MapPoint>()
        rule.setContent {
            PlaceMap(frame, 15.0, null, emptyList(), Tiles(), "place", "©", "place", { picked += it }, relief = false)
        }
        val map = rule.onNodeWithContentDescription("place")
        map.performTouchInput { click(center) }
        // The host swaps the frame between taps. The next centre tap must report the new frame's
        // point, so the map cannot keep acting on the frame it started with.
        rule.runOnIdle { frame = MapPoint(47.05, 8.25) }
        map.performTouchInput { click(center) }
        rule.runOnIdle {
            assertEquals(47.05, picked.last().lat, 1e-4)
            assertEquals(8.25, picked.last().lng, 1e-4)
        }
    }

    @Test
    fun overlappingWindowLoadsKeepEachOthersTiles() = runBlocking {
        val gate = CompletableDeferred<Unit>()
        val tiles = object : TileSource {
            override suspend fun tile(theme: String, z: Int, x: Int, y: Int): ByteArray? {
                if (x == 1) gate.await()
                return PNG
            }
        }
        val loaded = mutableStateOf(emptyMap<String, ImageBitmap>())
        // UNDISPATCHED runs the slow load on this thread at once, until it suspends on the gate
        // for the tile at x = 1. The second load then finishes first, and the slow load completes
        // afterwards. The assertion requires both keys to end up in the shared map, so the later
        // write must not replace the earlier one's tile.
        val slow = launch(start = CoroutineStart.UNDISPATCHED) { loadWindowTiles(listOf(TileCoord(3, 1, 1)), "overlap", tiles, loaded) }
        loadWindowTiles(listOf(TileCoord(3, 2, 1)), "overlap", tiles, loaded)
        gate.complete(Unit)
        slow.join()
        assertEquals(setOf(tileKey("overlap", 3, 1, 1), tileKey("overlap", 3, 2, 1)), loaded.value.keys)
    }

    @Test
    fun tileCacheDropsTheOldestTilePastItsBound() {
        val bitmap = ImageBitmap(1, 1)
        // 161 puts, where only the first is expected to be dropped. The oldest key is gone and the
        // next one is still held.
        repeat(161) { TileCache.put("bound/$it", bitmap) }
        assertNull(TileCache.get("bound/0"))
        assertNotNull(TileCache.get("bound/1"))
    }

    private companion object {
        /**
         * A real one-pixel RGB image encoded as PNG, so loaded tiles decode into actual bitmaps.
         */
        val PNG: ByteArray =
            ByteArrayOutputStream().also { ImageIO.write(BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    }
}
