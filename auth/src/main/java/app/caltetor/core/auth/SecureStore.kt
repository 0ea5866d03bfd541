package app.caltetor.core.auth

/**
 * Encrypted secret storage, keyed by account name. Values are strings.
 */
interface SecureStore {
    suspend fun get(key: String): String?

    suspend fun put(key: String, value: String)

    suspend fun remove(key: String)

    /**
     * Wipes everything except the given keys. Stores that cannot do this throw.
     */
    suspend fun clear(keep: Set<String> = emptySet()) {
        // Only stores that override clear support it; callers of the default always get this
        // exception.
        throw UnsupportedOperationException("clear is not supported by this store")
    }
}
