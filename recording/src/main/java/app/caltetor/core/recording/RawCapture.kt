package app.caltetor.core.recording

import kotlinx.io.buffered
import kotlinx.io.readString
import kotlinx.io.writeString
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/**
 * A raw capture of every characteristic a machine emits, in arrival order, as hex, one line per
 * notification, appended to `<dataDir>/captures/<name>.txt`.
 */
class RawCapture(
  dataDir: String,
  /** The capture file's stem. */
  name: String,
  private val startMs: Long,
) {
  val path: Path = Path(dataDir, FOLDER, "$name.txt")
  init {
    SystemFileSystem.createDirectories(Path(dataDir, FOLDER))
  }

  fun write(atMs: Long, characteristic: String, bytes: ByteArray) {
    // Opens, appends and closes the file on every notification, so each line is on disk before the
    // next one arrives.
    SystemFileSystem.sink(path, append = true).buffered().use {
      // Times are offsets from startMs: startMs 1000 and atMs 1250 give a line starting "250".
      it.writeString(line(atMs - startMs, characteristic, bytes) + "\n")
    }
  }

  companion object {
    const val FOLDER = "captures"

    /**
     * `<ms> <characteristic> <hex>` — space separated.
     */
    fun line(ms: Long, characteristic: String, bytes: ByteArray): String =
      "$ms $characteristic ${bytes.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }}"

    /**
     * Parses [line]-shaped records `<atMs> <characteristic> <hex>`, skipping malformed ones.
     */
    fun parse(text: String): List<CaptureLine> = buildList {
      text.lineSequence().forEach { raw ->
        val parts = raw.trim().split(' ')
        // A zero-byte payload leaves a trailing space that trim removes, so that line splits into
        // two parts and is skipped.
        if (parts.size != 3) return@forEach
        val atMs = parts[0].toLongOrNull() ?: return@forEach
        val hex = parts[2]
        // Hex must split into whole byte pairs.
        if (hex.length % 2 != 0) return@forEach
        // toInt(16) throws on a non-hex pair; catching it skips the line.
        val bytes =
          runCatching { hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray() }.getOrElse { return@forEach }
        add(CaptureLine(atMs, parts[1], bytes))
      }
    }

    /**
     * Reads a capture file back into lines.
     */
    fun read(path: Path): List<CaptureLine> =
      parse(SystemFileSystem.source(path).buffered().use { it.readString() })

    /** Every capture under [dataDir], sorted by file name. */
    fun list(dataDir: String): List<Path> {
      val dir = Path(dataDir, FOLDER)
      if (!SystemFileSystem.exists(dir)) return emptyList()
      // Sorted by file name, which need not match capture time.
      return SystemFileSystem.list(dir).filter { it.name.endsWith(".txt") }.sortedBy { it.name }
    }
  }
}
