/*
 * Callback contract that receives one coordinate as a latitude and longitude pair.
 */
package app.location

internal interface LocationListener {
    fun onCoordinate(latitude: Double, longitude: Double)
}
