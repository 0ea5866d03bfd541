package app.caltetor.core.recording

import kotlinx.io.Buffer
import kotlinx.io.buffered
import kotlinx.io.readByteArray
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/**
 * An on-disk journal of recording sessions.
 *
 * One folder per session, holding a meta frame, one length-prefixed stream file per message
 * stream, and a `done` marker once the session is finished.
 */
internal class RecordingJournal(dataDir: String, folder: String) {
  private val root = Path(dataDir, folder)

  private fun dir(ref: String) = Path(root, ref)

  /** A new session: its folder, and its meta frame. */
  fun begin(ref: String, meta: ByteArray) {
    // The folder must exist before the meta sink can open.
    SystemFileSystem.createDirectories(dir(ref))
    writeMeta(ref, meta)
  }

  /** Rewrite the meta frame. */
  fun writeMeta(ref: String, meta: ByteArray) = write(Path(dir(ref), META), meta, append = false)

  /** Append one received message to [stream], length-prefixed so a torn final write is detectable. */
  fun append(ref: String, stream: String, message: ByteArray) =
    write(Path(dir(ref), "$stream.bin"), framed(message), append = true)

  /** Mark [ref] finished: rewrite its meta frame and write the done marker. */
  fun finish(ref: String, meta: ByteArray) {
    writeMeta(ref, meta)
    // The marker comes after the final meta, so a session marked done always has its final meta. A
    // failure between the two leaves it unfinished.
    write(Path(dir(ref), DONE), byteArrayOf(0x01), append = false)
  }

  /** Sessions that carry the done marker. */
  fun finished(): List<String> = refs().filter { SystemFileSystem.exists(Path(dir(it), DONE)) }

  /** Sessions without the done marker. */
  fun unfinished(): List<String> = refs().filterNot { SystemFileSystem.exists(Path(dir(it), DONE)) }

  fun meta(ref: String): ByteArray? = read(Path(dir(ref), META))

  /** Every message appended to [stream] of [ref], in arrival order. */
  fun stream(ref: String, stream: String): List<ByteArray> {
    val bytes = read(Path(dir(ref), "$stream.bin")) ?: return emptyList()
    val buffer = Buffer().apply { write(bytes) }
    val out = ArrayList<ByteArray>()
    // Fewer than 4 bytes left is at most a partial header, so reading stops.
    while (buffer.size >= 4) {
      val length = buffer.readInt()
      // A negative length or one longer than what remains marks a torn write: a header of 20 with
      // 12 bytes left stops the read there.
      if (length < 0 || buffer.size < length) break // torn final write — everything before it stands
      out.add(buffer.readByteArray(length))
    }
    return out
  }

  /** Delete the session's files and its folder. */
  fun delete(ref: String) {
    val d = dir(ref)
    if (!SystemFileSystem.exists(d)) return
    // Files go first because the folder must be empty before it can be deleted.
    SystemFileSystem.list(d).forEach { SystemFileSystem.delete(it, false) }
    SystemFileSystem.delete(d, false)
  }

  private fun refs(): List<String> =
    if (SystemFileSystem.exists(root)) SystemFileSystem.list(root).map { it.name } else emptyList()

  private fun write(path: Path, bytes: ByteArray, append: Boolean) {
    SystemFileSystem.sink(path, append).buffered().use { it.write(bytes) }
  }

  private fun read(path: Path): ByteArray? =
    if (SystemFileSystem.exists(path)) SystemFileSystem.source(path).buffered().use { it.readByteArray() }
    else null

  private fun framed(bytes: ByteArray): ByteArray {
    val n = bytes.size
    // Big-endian, matching Buffer.readInt in stream. A 300-byte message gets header 00 00 01 2C.
    val header = byteArrayOf(
      (n shr 24).toByte(),
      (n shr 16).toByte(),
      (n shr 8).toByte(),
      n.toByte(),
    )
    return header + bytes
  }

  private companion object {
    const val META = "meta.pb"

    /** Written as the final thing [finish] does. */
    const val DONE = "done"
  }
}
