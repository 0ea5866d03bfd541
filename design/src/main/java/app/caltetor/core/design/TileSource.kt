/*
 * Declares one suspending lookup of nullable bytes by theme, z, x and y.
 */
package app.caltetor.core.design

interface TileSource {
    suspend fun tile(theme: String, z: Int, x: Int, y: Int): ByteArray?
}
