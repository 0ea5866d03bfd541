package app.caltetor.core.design

/** A boat placed on a map: its label, position and whether that position is stale. */
data class MapBoat(val label: String, val lat: Double, val lon: Double, val stale: Boolean = false)
