// Stand-in for Google Play services (not on these machines): only the members this app calls.
// It hands on the fixes of the platform's own fused provider.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class FusedLocationProviderClient internal constructor(context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /**
     * Throws SecurityException without the location permission, as the platform does.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        removeLocationUpdates(callback)
        val listener = LocationListener { location: Location ->
            callback.onLocationResult(LocationResult(listOf(location)))
        }
        listeners[callback] = listener
        locationManager.requestLocationUpdates(
            LocationManager.FUSED_PROVIDER,
            request.minUpdateIntervalMillis,
            0f,
            listener,
            looper
        )
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }
}
