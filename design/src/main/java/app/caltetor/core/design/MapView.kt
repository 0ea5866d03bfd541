/*
 * Converts one camera into viewport pixel positions for geo points and basemap tiles. Derived
 * fields are fixed at construction: originX and originY place the viewport's top-left corner in
 * world pixels, project and forEachTile subtract them, and tileCoords reuses forEachTile's range.
 */
package app.caltetor.core.design

import kotlin.math.floor
import kotlin.math.pow

/** Projected-screen mapping for one camera. */
data class MapView(val zoom: Double, val centerX: Double, val centerY: Double, val viewport: Viewport) {
  val tileZoom: Int = floor(zoom).toInt().coerceIn(BaseMap.MIN_ZOOM, BaseMap.MAX_ZOOM)
  /**
   * Fractional zoom scales whole-zoom tiles: zoom 3.5 gives tileZoom 3 and tilePx of TILE_SIZE ×
   * 2^0.5.
   */
  val tilePx: Double = BaseMap.TILE_SIZE * 2.0.pow(zoom - tileZoom)
  private val worldPx: Double = BaseMap.TILE_SIZE * 2.0.pow(zoom)
  val originX: Double = centerX * worldPx - viewport.width / 2.0
  val originY: Double = centerY * worldPx - viewport.height / 2.0

  fun project(points: List<GeoPoint>): List<Pair<Double, Double>> = points.map { p ->
    mercatorX(p.lon) * worldPx - originX to mercatorY(p.lat) * worldPx - originY
  }

  fun forEachTile(body: (x: Int, y: Int, screenX: Double, screenY: Double) -> Unit) {
    val last = (1 shl tileZoom) - 1
    // Clamping to 0..2^tileZoom−1 keeps indices on existing tiles when the viewport extends past
    // the world edge.
    val x0 = floor(originX / tilePx).toInt().coerceIn(0, last)
    val x1 = floor((originX + viewport.width) / tilePx).toInt().coerceIn(0, last)
    val y0 = floor(originY / tilePx).toInt().coerceIn(0, last)
    val y1 = floor((originY + viewport.height) / tilePx).toInt().coerceIn(0, last)
    for (x in x0..x1) for (y in y0..y1) body(x, y, x * tilePx - originX, y * tilePx - originY)
  }

  fun tileCoords(): List<TileCoord> = buildList { forEachTile { x, y, _, _ -> add(TileCoord(tileZoom, x, y)) } }
}
