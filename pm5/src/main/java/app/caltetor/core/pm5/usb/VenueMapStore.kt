package app.caltetor.core.pm5.usb

import app.caltetor.core.pm5.VenueMap
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.text.Normalizer

/**
 * Stores named venue maps on disk, one file per venue:
 *
 *     <slug>.venue
 *
 * The file name is the [slug] of the venue name. Writes are atomic via a temp file + move.
 */
class VenueMapStore(private val dir: Path) {

    /**
     * All saved maps, sorted by venue name. Files that fail to decode are skipped rather than
     * failing the whole listing.
     */
    fun list(): List<VenueMap> {
        if (!Files.isDirectory(dir)) return emptyList()
        return Files.list(dir).use { paths ->
            paths.filter { it.fileName.toString().endsWith(SUFFIX) }
                .toList()
                .mapNotNull { runCatching { VenueMap.decode(Files.readString(it)) }.getOrNull() }
                .sortedBy { it.venue.lowercase() }
        }
    }

    /**
     * The map saved for the named venue, or null if none exists.
     */
    fun load(venue: String): VenueMap? {
        val path = file(venue)
        if (!Files.exists(path)) return null
        // Unlike [list], a file that fails to decode throws here.
        return VenueMap.decode(Files.readString(path))
    }

    fun save(map: VenueMap) {
        Files.createDirectories(dir)
        // The temp file sits in [dir] so the move stays on one filesystem, which ATOMIC_MOVE
        // needs. Its ".tmp" suffix keeps it out of [list].
        val tmp = Files.createTempFile(dir, ".venue", ".tmp")
        Files.writeString(tmp, map.encode())
        Files.move(tmp, file(map.venue), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Removes the venue's map. A venue without a saved map is a no-op. */
    fun delete(venue: String) {
        Files.deleteIfExists(file(venue))
    }

    private fun file(venue: String): Path = dir.resolve(slug(venue) + SUFFIX)

    companion object {
        private const val SUFFIX = ".venue"

        /**
         * The filesystem slug for a venue name: accents folded away ("Södra" → "sodra"),
         * lowercased, non-alphanumeric runs collapsed to single hyphens, hyphens trimmed.
         * A name with nothing usable left falls back to "venue".
         */
        fun slug(venue: String): String {
            // NFD splits "é" into "e" plus a combining mark, and \p{M} strips the mark before non
            // a-z characters become hyphens, so "Café  Nord!" becomes "cafe-nord". Names differing
            // only in case, accents or punctuation share one file.
            val folded = Normalizer.normalize(venue, Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
                .lowercase()
                .replace(Regex("[^a-z0-9]+"), "-")
                .trim('-')
            return folded.ifEmpty { "venue" }
        }
    }
}
