package app.caltetor.core.design

import androidx.compose.ui.graphics.ImageBitmap

// Pairs a tile's key with the bitmap fetched for it.
suspend fun fetchKeyedTile(
    key: String,
    source: TileSource,
    theme: String,
    coord: TileCoord,
): Pair<String, ImageBitmap?> = key to fetchTile(source, theme, coord)
