package app.caltetor.core.pm5

/**
 * PM5 firmware version parsing and identification.
 *
 * The firmware string carries a `<major>.<build>` version, e.g. `210.22`.
 * The major number selects the PM5 hardware generation ([Model]) and the
 * machine family (`"rower"`, `"bikeerg"` or `"skierg"`) through fixed
 * major ranges. Some ranges also carry a minimum supported version;
 * firmware below that floor is reported by [tooOld].
 */
object Pm5Firmware {

    /** Outcome of [identify]. */
    data class Identity(
        val model: Model,
        /** Machine family: `"rower"`, `"bikeerg"` or `"skierg"`. */
        val machine: String,
        /** Full parsed `major.build` pair. */
        val version: Version,
    )

    /** Static V-series + machine identity by firmware major range, with optional minimum version. */
    private val ranges: List<Range> = listOf(
        Range(0..169,    Model.PM5V1, "rower",    minimum = Version(32, 0)),
        Range(170..209,  Model.PM5V2, "rower",    minimum = Version(171, 0)),
        Range(210..255,  Model.PM5V3, "rower",    minimum = Version(210, 22)),
        Range(256..299,  Model.PM5V5, "rower",    minimum = null),

        Range(300..359,  Model.PM5V2, "bikeerg",  minimum = Version(328, 0)),
        Range(360..405,  Model.PM5V3, "bikeerg",  minimum = Version(361, 22)),
        Range(406..449,  Model.PM5V5, "bikeerg",  minimum = null),

        Range(700..869,  Model.PM5V1, "skierg",   minimum = Version(732, 0)),
        Range(870..909,  Model.PM5V2, "skierg",   minimum = Version(871, 0)),
        Range(910..955,  Model.PM5V3, "skierg",   minimum = Version(910, 22)),
        Range(956..999,  Model.PM5V5, "skierg",   minimum = null),
    )

    /**
     * Each group matches at most three digits, so a longer major is cut to its last three:
     * "1210.22" yields 210.22. Since major never exceeds 999, every range fits below 1000.
     */
    private val versionPattern = Regex("""(\d{1,3})\.(\d{1,3})""")

    /**
     * Parse `<major>.<build>` out of a firmware version string. The first
     * match anywhere in the string is used. Returns null when none is found.
     */
    fun parseVersion(firmware: String): Version? {
        val match = versionPattern.find(firmware) ?: return null
        return Version(
            major = match.groupValues[1].toInt(),
            build = match.groupValues[2].toInt(),
        )
    }

    /**
     * Look up identity from a firmware string. Returns null when the
     * firmware can't be parsed; returns a result with
     * [Model.UNKNOWN] when the major is outside every known range.
     */
    fun identify(firmware: String): Identity? {
        val version = parseVersion(firmware) ?: return null
        // Majors in no range (450..699 or above 999) give UNKNOWN with machine "rower" rather than
        // null, since the version did parse.
        val range = ranges.firstOrNull { version.major in it.majors }
            ?: return Identity(Model.UNKNOWN, machine = "rower", version = version)
        return Identity(range.model, range.machine, version)
    }

    /**
     * Minimum supported firmware for the identified range, or null if
     * the firmware can't be parsed, matches no range, or its range has
     * no floor.
     */
    fun minimum(firmware: String): Version? {
        val version = parseVersion(firmware) ?: return null
        return ranges.firstOrNull { version.major in it.majors }?.minimum
    }

    /**
     * True iff the firmware is below a known floor for its generation.
     */
    fun tooOld(firmware: String): Boolean {
        val version = parseVersion(firmware) ?: return false
        // Unparsable firmware and ranges with no floor give false, so UNKNOWN and V5 firmware are
        // never reported too old. Example: "210.21" is below 210.22, so it is too old.
        val floor = minimum(firmware) ?: return false
        return version < floor
    }

    /**
     * Reading stops at the first zero byte, or runs to the end if there is none. Each byte maps to
     * the char with the same 0..255 code.
     */
    fun fromResponse(data: ByteArray): String {
        // PM5 returns the version as a null-terminated string.
        return data.takeWhile { it != 0.toByte() }
            .map { (it.toInt() and 0xff).toChar() }
            .joinToString("")
            .trim()
    }

    /**
     * Packing orders versions correctly only while build stays below 65536. Three-digit parsing
     * keeps it below 1000. Example: 210.22 packs to 13762582.
     */
    data class Version(val major: Int, val build: Int) : Comparable<Version> {
        /** Packed as `(major << 16) | build` for total ordering. */
        val packed: Int get() = (major shl 16) or build

        override fun compareTo(other: Version): Int =
            packed.compareTo(other.packed)

        /**
         * Version(210, 22) prints "210.022", which parses back to an equal Version.
         */
        override fun toString(): String =
            // Build is zero-padded to 3 digits.
            "$major.${build.toString().padStart(3, '0')}"
    }

    /** PM5 hardware/SDK family. */
    enum class Model(val wire: String) {
        PM5V1("pm5v1"),
        PM5V2("pm5v2"),
        PM5V3("pm5v3"),
        PM5V5("pm5v5"),

        /** Firmware reported a version major outside any known range. */
        UNKNOWN("pm5"),
    }

    private data class Range(
        val majors: IntRange,
        val model: Model,
        val machine: String, // "rower" | "bikeerg" | "skierg"
        val minimum: Version?,
    )
}
