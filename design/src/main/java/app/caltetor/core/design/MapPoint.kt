/*
 * Holds one geographic position as a latitude and longitude pair.
 */
package app.caltetor.core.design

public data class MapPoint(val lat: Double, val lng: Double)
