/*
 * Loads hillshade tiles for the window only when relief is on, and merges them into shading while
 * keeping the tiles it already holds.
 */
package app.caltetor.core.design

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

suspend fun loadShadingTiles(
    relief: Boolean,
    window: List<TileCoord>,
    tiles: TileSource,
    shading: MutableState<Map<String, ImageBitmap>>,
) {
    if (!relief) return
    val fetched = loadTiles(window, MapTheme.HILLSHADE, tiles)
    shading.value = shading.value.mergeRetaining(fetched)
}
