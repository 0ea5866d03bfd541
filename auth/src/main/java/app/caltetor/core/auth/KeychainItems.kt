package app.caltetor.core.auth

/** Thin platform seam over the Keychain, speaking account strings and bytes. */
interface KeychainItems {
    /**
     * A null return means nothing is stored for that account.
     */
    fun get(account: String): ByteArray?
    fun put(account: String, value: ByteArray)
    fun remove(account: String)
    fun accounts(): List<String>
    fun removeAll()
}
