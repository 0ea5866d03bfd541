package app.caltetor.core.design

/** A geo circle the caller wants drawn. */
public data class MapCircle(val center: MapPoint, val radiusM: Int, val selected: Boolean = false)
