package app.caltetor.core.pm5

/**
 * A peripheral as seen in a scan: its name, advertised service UUIDs and optional FTMS service data.
 */
data class Advertised(
    val name: String?,
    val services: Set<String>,
    val ftmsServiceData: ByteArray? = null
)
