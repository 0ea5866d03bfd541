package app.caltetor.core.auth

/**
 * Keeps one file sealed under a key that lives in the keychain entry keyAccount.
 */
class SealedBlob internal constructor(
    private val fs: SecureFileSystem,
    private val fileName: String,
    private val keychain: KeychainItems,
    private val keyAccount: String,
    private val cipher: AesGcm,
    // Generates a new key when none is stored.
    private val randomBytes: (Int) -> ByteArray,
) {
    /** Seals the file with the JDK's AES-256-GCM. */
    constructor(
        fs: SecureFileSystem,
        fileName: String,
        keychain: KeychainItems,
        keyAccount: String,
        randomBytes: (Int) -> ByteArray,
    ) : this(fs, fileName, keychain, keyAccount, JdkAesGcm, randomBytes)

    // Seals and writes plain, using the file name as associated data. Generates and stores a
    // new 32-byte key when no key of that size is stored.
    fun write(plain: ByteArray) {
        // A stored key of any other size counts as missing, so a fresh key replaces it.
        val key = keychain.get(keyAccount)?.takeIf { it.size == AesGcm.KEY_BYTES }
            ?: randomBytes(AesGcm.KEY_BYTES).also { keychain.put(keyAccount, it) }
        // The file name is associated data, so the file fails to open under another name.
        fs.write(fileName, cipher.seal(key, plain, fileName.encodeToByteArray()))
    }

    // Reads and unseals. Returns null if the file or the key is missing.
    fun read(): ByteArray? {
        val sealed = fs.read(fileName) ?: return null
        val key = keychain.get(keyAccount) ?: return null
        return cipher.open(key, sealed, fileName.encodeToByteArray())
    }

    // Deletes the data and its key together.
    fun delete() {
        fs.delete(fileName)
        keychain.remove(keyAccount)
    }
}
