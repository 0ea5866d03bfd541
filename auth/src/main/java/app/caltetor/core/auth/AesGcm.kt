package app.caltetor.core.auth

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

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

/**
 * [AesGcm] on the JDK's cipher: a sealed value is the random nonce followed by the ciphertext and
 * its tag.
 */
internal object JdkAesGcm : AesGcm {
    private val random = SecureRandom()

    override fun seal(key: ByteArray, plain: ByteArray, aad: ByteArray): ByteArray {
        val nonce = ByteArray(AesGcm.NONCE_BYTES).also(random::nextBytes)
        return nonce + cipher(Cipher.ENCRYPT_MODE, key, nonce, aad).doFinal(plain)
    }

    override fun open(key: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray? {
        if (sealed.size < AesGcm.NONCE_BYTES + AesGcm.TAG_BYTES) return null
        val nonce = sealed.copyOfRange(0, AesGcm.NONCE_BYTES)
        // A wrong key, name or tampered byte fails the tag check.
        return runCatching {
            cipher(Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(sealed, nonce.size, sealed.size - nonce.size)
        }.getOrNull()
    }

    private fun cipher(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(AesGcm.TAG_BYTES * 8, nonce))
            updateAAD(aad)
        }
}
