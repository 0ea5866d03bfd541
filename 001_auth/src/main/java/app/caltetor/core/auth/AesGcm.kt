package app.caltetor.core.auth

/**
 * Seam over AES-256-GCM.
 */
internal interface AesGcm {
    fun seal(
        key: ByteArray,
        plain: ByteArray,
        aad: ByteArray,
    ): ByteArray

    /** Returns the plaintext, or `null` if it cannot be opened. */
    fun open(
        key: ByteArray,
        sealed: ByteArray,
        aad: ByteArray,
    ): ByteArray?

    companion object {
        // AES-256 takes a 32-byte key; GCM uses a 12-byte nonce and a 16-byte tag.
        const val TAG_BYTES = 16
        const val NONCE_BYTES = 12
        const val KEY_BYTES = 32
    }
}
