/*
 * Writes raw captures and a journal into a temporary directory, then reads them back. It checks
 * timing offsets, listing, line parsing and recovery from a torn write.
 */
package app.caltetor.core.recording

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class RecordingFilesTest {

    private val dir = Files.createTempDirectory("recording").toString()

    @Test
    fun rawCaptureWritesReadsAndLists() {
        val capture = RawCapture(dir, "row", startMs = 1000)
        capture.write(1250, "0031", byteArrayOf(0x01, 0xAB.toByte()))
        capture.write(1300, "0032", byteArrayOf(0x7F))
        RawCapture(dir, "bike", startMs = 0)
        val lines = RawCapture.read(capture.path)
        // Read times are relative to startMs: 1250 minus 1000 gives 250.
        assertEquals(listOf(250L, 300L), lines.map { it.atMs })
        assertContentEquals(byteArrayOf(0x01, 0xAB.toByte()), lines[0].bytes)
        // The bike capture, with nothing written, does not appear in the list.
        assertEquals(listOf("row.txt"), RawCapture.list(dir).map { it.name })
        // Lines with a bad hex digit, an odd digit count or no bytes are dropped, leaving one.
        assertEquals(1, RawCapture.parse("1 a 0g\n2 b 123\n3 c\n4 d 0a").size)
    }

    @Test
    fun journalKeepsSessionsAndStopsAtATornWrite() {
        val journal = RecordingJournal(dir, "journal")
        journal.begin("a", byteArrayOf(1))
        journal.append("a", "strokes", byteArrayOf(10, 11))
        journal.append("a", "strokes", ByteArray(300) { 7 })
        journal.begin("b", byteArrayOf(2))
        journal.finish("b", byteArrayOf(3))
        assertEquals(listOf("a"), journal.unfinished())
        assertEquals(listOf("b"), journal.finished())
        // meta gives the bytes passed to finish, not those passed to begin.
        assertContentEquals(byteArrayOf(3), journal.meta("b"))
        assertEquals(listOf(2, 300), journal.stream("a", "strokes").map { it.size })

        // Bytes appended past the last whole record are ignored, so the stream still holds two.
        File(dir, "journal/a/strokes.bin").appendBytes(byteArrayOf(0, 0, 0, 20, 1, 2))
        assertEquals(2, journal.stream("a", "strokes").size)
        journal.delete("a")
        assertEquals(emptyList(), journal.unfinished())
    }
}
