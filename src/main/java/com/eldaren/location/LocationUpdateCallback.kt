package com.eldaren.location

import com.eldaren.models.Coordinate

/**
 * Receiver for provider output. onGnssStatus has an empty default body, so implementers may skip
 * it.
 */
interface LocationUpdateCallback {
    fun onLocationUpdate(coordinate: Coordinate)
    fun onError(error: LocationProviderError)
    fun onProviderStatusChanged(enabled: Boolean)
    fun onGnssStatus(status: GnssStatusInfo) {}
}
