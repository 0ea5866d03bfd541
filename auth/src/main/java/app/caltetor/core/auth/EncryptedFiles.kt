package app.caltetor.core.auth

// Values stored as files on the filesystem.
//
// Each value is sealed under a per-install key held in the keychain. A keychain wipe
// strands the only reader of these files.
//
// Not thread-safe.
class EncryptedFiles internal constructor(
    private val fs: SecureFileSystem,
    private val cipher: AesGcm,
    private val keychain: KeychainItems,
    private val sha256: (ByteArray) -> ByteArray,
    private val randomBytes: (Int) -> ByteArray,
    private val keyAccount: String = FILE_KEY,
) {
    /** Seals the files with the JDK's AES-256-GCM. */
    constructor(
        fs: SecureFileSystem,
        keychain: KeychainItems,
        sha256: (ByteArray) -> ByteArray,
        randomBytes: (Int) -> ByteArray,
        keyAccount: String = FILE_KEY,
    ) : this(fs, JdkAesGcm, keychain, sha256, randomBytes, keyAccount)

    // Cached after the first keychain read rather than read per call.
    private var key: ByteArray? = null

    fun get(name: String): String? {
        val file = fileName(name)
        val sealed = fs.read(file) ?: return null
        // Reading never creates a key; with none, decryption is skipped and the file counts as
        // unreadable.
        val plain = fileKey(create = false)?.let { cipher.open(it, sealed, name.encodeToByteArray()) }
        if (plain == null) {
            // A corrupt or stranded file must repair itself, not be read (and fail) forever.
            fs.delete(file)
            return null
        }
        return plain.decodeToString()
    }

    fun put(
        name: String,
        value: String,
    ) {
        // create = true always yields a key, either stored or freshly generated and saved.
        val key = fileKey(create = true)!!
        fs.write(fileName(name), cipher.seal(key, value.encodeToByteArray(), name.encodeToByteArray()))
    }

    fun remove(name: String) {
        fs.delete(fileName(name))
    }

    fun clear(keep: Set<String> = emptySet()) {
        // Keep holds value names, so they are mapped to file names before filtering.
        val kept = keep.mapTo(HashSet(), ::fileName)
        fs.list().filterNot(kept::contains).forEach(fs::delete)
    }

    // Drops the cached key; the next access reads it from the keychain again.
    fun forgetKey() {
        key = null
    }

    // Files are named by the hex SHA-256 of the value's name; the name itself is also the AAD,
    // binding each value to its name.
    fun fileName(name: String): String = sha256(name.encodeToByteArray()).toHex()

    private fun fileKey(create: Boolean): ByteArray? {
        key?.let { return it }
        // A stored key that is not 32 bytes counts as missing; writing then replaces it, stranding
        // older files.
        val stored = keychain.get(keyAccount)?.takeIf { it.size == AesGcm.KEY_BYTES }
        val found =
            stored ?: if (create) {
                randomBytes(AesGcm.KEY_BYTES).also { keychain.put(keyAccount, it) }
            } else {
                null
            }
        key = found
        return found
    }

    companion object {
        const val FILE_KEY = "file_key"
    }
}

/**
 * Two lowercase hex digits per byte: 0x0a becomes "0a", -1 becomes "ff".
 */
fun ByteArray.toHex(): String = joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
