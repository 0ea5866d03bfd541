package app.caltetor.core.auth

/**
 * Named byte storage; SealedBlob treats a null read as a missing file.
 */
interface SecureFileSystem {
    fun read(name: String): ByteArray?
    fun write(name: String, data: ByteArray)
    fun delete(name: String)

    // Names of the stored files.
    fun list(): List<String>
}
