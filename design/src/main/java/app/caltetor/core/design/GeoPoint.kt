/*
 * Holds a latitude and longitude as plain doubles, with no range checks.
 */
package app.caltetor.core.design

data class GeoPoint(val lat: Double, val lon: Double)
