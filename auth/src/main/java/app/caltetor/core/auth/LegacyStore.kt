/*
 * Declares a store mapping string keys to string values, with whole-store listing and dropping.
 */
package app.caltetor.core.auth

interface LegacyStore {
    fun get(key: String): String?

    fun put(key: String, value: String)

    fun remove(key: String)

    fun all(): Map<String, String>

    fun drop()
}
