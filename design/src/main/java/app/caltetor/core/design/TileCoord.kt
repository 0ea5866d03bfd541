/*
 * Bundles integers z, x and y into one value-equal data class.
 */
package app.caltetor.core.design

data class TileCoord(
    val z: Int,
    val x: Int,
    val y: Int,
)
