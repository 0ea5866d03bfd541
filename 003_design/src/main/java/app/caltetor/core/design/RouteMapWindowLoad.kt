package app.caltetor.core.design

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

/** Fetch the windowed tiles and merge them into the loaded set. */
suspend fun loadWindowTiles(
    window: List<TileCoord>,
    theme: String,
    tiles: TileSource,
    loaded: MutableState<Map<String, ImageBitmap>>,
) {
    // Snapshot taken before the suspending fetch. The new value is built from it, not from
    // whatever loaded holds when the fetch returns.
    val prev = loaded.value
    val fetched = loadTiles(window, theme, tiles)
    loaded.value = prev.mergeRetaining(fetched)
}
