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
    // Merged into whatever loaded holds when the fetch returns, so tiles an overlapping load
    // added meanwhile stay.
    val fetched = loadTiles(window, theme, tiles)
    loaded.value = loaded.value.mergeRetaining(fetched)
}
