package app.caltetor.core.pm5

/**
 * The venue erg map: the physical seat-to-erg layout, keyed by lane. [check] compares
 * each lane's assigned serial with the serial that answered at its address and reports
 * a swap or a missing erg.
 *
 * Wire format, versioned on line one:
 *
 *     # caltetor erg venue map 1
 *     venue Example boathouse
 *     1 1 739207349
 *     2 2 740998121
 */
data class VenueMap(val venue: String, val ergs: List<Erg>) {

    data class Erg(val lane: Int, val address: Int, val serial: String)

    enum class Status { OK, SWAPPED, MISSING }

    data class LaneCheck(val erg: Erg, val found: String?, val status: Status)

    /**
     * Reconcile against the serials that answered:
     * `serialAt` maps the reporting erg's address to its answered serial.
     */
    fun check(serialAt: Map<Int, String?>): List<LaneCheck> =
        ergs.map { erg ->
            val found = serialAt[erg.address]
            /**
             * Absence is tested first, so a lane whose address gave no answer is MISSING; any
             * other answering serial counts as SWAPPED.
             */
            val status = when {
                found == null -> Status.MISSING
                found == erg.serial -> Status.OK
                else -> Status.SWAPPED
            }
            LaneCheck(erg, found, status)
        }

    fun encode(): String = buildString {
        appendLine(HEADER)
        // Newlines become spaces so the venue stays on line two, which decode reads as the venue.
        appendLine("venue ${venue.replace('\n', ' ')}")
        for (e in ergs.sortedBy { it.lane }) appendLine("${e.lane} ${e.address} ${e.serial}")
    }

    companion object {
        private const val HEADER = "# caltetor erg venue map 1"

        /** Null on any format problem. */
        fun decode(text: String): VenueMap? {
            // Lines are trimmed and blanks dropped, so indentation and blank lines survive a round
            // trip.
            val lines = text.lines().map(String::trim).filter(String::isNotEmpty)
            if (lines.firstOrNull() != HEADER) return null
            val venueLine = lines.getOrNull(1) ?: return null
            // Trimming leaves a blank venue's line as a bare "venue".
            if (venueLine != "venue" && !venueLine.startsWith("venue ")) return null
            val venue = venueLine.removePrefix("venue").removePrefix(" ")
            // '#' lines after the venue line are comments and are skipped.
            val ergs = lines.drop(2).filterNot { it.startsWith("#") }.map { line ->
                val parts = line.split(' ')
                // Split is on single spaces, so a doubled space or a serial containing a space
                // makes the map undecodable.
                if (parts.size != 3) return null
                Erg(
                    lane = parts[0].toIntOrNull() ?: return null,
                    address = parts[1].toIntOrNull() ?: return null,
                    serial = parts[2],
                )
            }
            // Two seats can't claim one lane.
            if (ergs.map { it.lane }.toSet().size != ergs.size) return null
            // Sorted like encode, so decode(encode()) keeps the same lane order.
            return VenueMap(venue, ergs.sortedBy { it.lane })
        }
    }
}
