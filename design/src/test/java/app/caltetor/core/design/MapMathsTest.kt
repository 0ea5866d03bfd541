/*
 * Checks the map arithmetic that needs no UI: the Mercator projection and its inverse, fitting a
 * route into a padded viewport, choosing a zoom from a radius, and turning raw coordinate lists
 * into GeoPoints.
 */
package app.caltetor.core.design

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Test

class MapMathsTest {
    @Test
    fun mercatorAndItsInverse() {
        // The equator maps to 0.5, the middle of the unit world. Northern latitudes fall below
        // 0.5, so y grows southward.
        assertEquals(0.5, mercatorY(0.0), 1e-12)
        assertTrue(mercatorY(60.0) < 0.5)
        // Beyond the Mercator limit the latitude is clamped, so the pole sits on the world's edge.
        assertEquals(0.0, mercatorY(90.0), 1e-9)
        assertEquals(51.5, inverseMercatorY(mercatorY(51.5)), 1e-9)
        assertEquals(-0.12, inverseMercatorX(mercatorX(-0.12)), 1e-9)
    }

    @Test
    fun fitRouteFillsThePaddedViewportOnItsTighterAxis() {
        val route = listOf(GeoPoint(47.0, 8.0), GeoPoint(47.01, 8.02))
        val projected = fitRoute(route, Viewport(300.0, 200.0)).project(route)
        val xs = projected.map { it.first }
        val ys = projected.map { it.second }
        // The viewport is 200 px high; less 16 px of padding on each side, that leaves 168 px. The
        // route's latitude span is the tighter axis, so it fills those 168 px, centred at 100. The
        // x values stay within 16 to 284, the width less the same padding.
        assertEquals(168.0, ys.max() - ys.min(), 1e-6)
        assertEquals(100.0, (ys.max() + ys.min()) / 2, 1e-6)
        assertTrue(xs.all { it in 16.0..284.0 })
        // A route that never moves has no span and gets the fixed close zoom.
        assertEquals(15.0, fitRoute(listOf(route[0], route[0]), Viewport(300.0, 200.0)).zoom)
    }

    @Test
    fun zoomForRadiusFitsTheCircleInAThirdOfTheShorterSide() {
        val zoom = zoomForRadius(0.0, 500, Viewport(400.0, 300.0))
        // At the equator, 100 px times the metres per pixel gives 1000 m, which is the circle's
        // diameter across a third of the 300 px shorter side. A zero radius gives the closest
        // zoom, 17, and a huge radius the widest, 2.
        assertEquals(13.934, zoom, 1e-3)
        assertEquals(1000.0, metresPerPixel(0.0, zoom) * 100.0, 1e-6)
        assertEquals(17.0, zoomForRadius(0.0, 0, Viewport(400.0, 300.0)))
        assertEquals(2.0, zoomForRadius(0.0, 100_000_000, Viewport(400.0, 300.0)))
    }

    @Test
    fun geoPointsDropsUnusableFixesAndThinsLongRoutes() {
        assertEquals(
            listOf(GeoPoint(1.0, 2.0)),
            geoPoints(listOf(null, 0.0, 91.0, 1.0, 1.0), listOf(5.0, 0.0, 5.0, 2.0, null)),
        )
        val lats = List(3000) { 10.0 + it * 1e-5 }
        val thinned = geoPoints(lats, lats.map { 20.0 })
        // 3000 fixes are thinned to 1201 points. The last sample kept by thinning is index 2997,
        // and the final fix is still appended, so the route ends where the raw one did.
        assertEquals(1201, thinned.size)
        assertEquals(GeoPoint(lats[2997], 20.0), thinned[1199])
        assertEquals(GeoPoint(lats.last(), 20.0), thinned.last())
    }
}
