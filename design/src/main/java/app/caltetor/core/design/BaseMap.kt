package app.caltetor.core.design

// Tile size and zoom levels of the base map.
object BaseMap {
    // Coarsest and finest zoom, and the zoom used to show a single point.
    const val MIN_ZOOM = 2
    const val MAX_ZOOM = 17
    /**
     * Two levels short of MAX_ZOOM, within the MIN_ZOOM–MAX_ZOOM range.
     */
    const val POINT_ZOOM = 15

    const val TILE_SIZE = 256.0
}
