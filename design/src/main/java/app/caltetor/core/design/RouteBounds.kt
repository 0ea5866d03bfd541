/*
 * Projects each point to Mercator x and y and keeps the extremes as a box.
 */
package app.caltetor.core.design

/** Mercator-projected bounding box of a route's points. */
data class RouteBounds(val minX: Double, val maxX: Double, val minY: Double, val maxY: Double) {
  companion object {
    fun of(points: List<GeoPoint>): RouteBounds {
      val xs = points.map { mercatorX(it.lon) }
      val ys = points.map { mercatorY(it.lat) }
      // min() and max() throw on an empty list, so points must be non-empty.
      return RouteBounds(xs.min(), xs.max(), ys.min(), ys.max())
    }
  }
}
