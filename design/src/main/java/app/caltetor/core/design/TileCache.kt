package app.caltetor.core.design

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Process-lifetime cache of decoded tile bitmaps. Once more than
 * [MAX_ENTRIES] are held, the oldest insertions are evicted.
 */
internal object TileCache {
    private const val MAX_ENTRIES = 160

    // LinkedHashMap in insertion order; the first key is the oldest entry.
    private val entries = LinkedHashMap<String, ImageBitmap>()

    fun get(key: String): ImageBitmap? {
        return entries[key]
    }

    fun put(key: String, bitmap: ImageBitmap) {
        // Removing first moves a re-put key to the newest position; a plain overwrite keeps its
        // old place.
        entries.remove(key)
        entries[key] = bitmap
        // Each put adds at most one key, so this evicts at most one entry.
        while (entries.size > MAX_ENTRIES) {
            val oldest = entries.keys.firstOrNull() ?: break
            entries.remove(oldest)
        }
    }
}
