/*
 * Chooses, creates and caches a single location provider for the given context. getProvider checks
 * whether the requested type is available and substitutes a fallback type when it is not. It
 * returns the cached instance when the resulting type matches the cached type. FUSED depends on
 * Google Play Services, GNSS_RAW depends on OS version and GNSS capabilities, and AOSP always
 * counts as available, so it is the final fallback. release stops the cached provider and clears
 * the cache, so the next getProvider call builds a fresh instance.
 */
package com.eldaren.location

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

class LocationProviderManager(private val context: Context) {

    companion object {
        private const val TAG = "LocationProviderManager"
    }

    /**
     * Cached provider and its type, always set together in getProvider and cleared together in
     * release.
     */
    private var currentProvider: LocationProvider? = null
    private var currentType: LocationProviderType? = null

    fun getProvider(requestedType: LocationProviderType): LocationProvider {
        val effectiveType = if (isProviderAvailable(requestedType)) {
            requestedType
        } else {
            Log.w(TAG, "${requestedType.name} not available, falling back")
            getFallbackProvider(requestedType)
        }

        // The same effective type reuses the cached instance, while a different type builds a new
        // one and overwrites the cache.
        if (currentType == effectiveType && currentProvider != null) {
            return currentProvider!!
        }

        val provider = createProvider(effectiveType)
        currentProvider = provider
        currentType = effectiveType
        Log.d(TAG, "Created provider: ${effectiveType.name}")
        return provider
    }

    private fun createProvider(type: LocationProviderType): LocationProvider {
        return when (type) {
            LocationProviderType.FUSED -> FusedLocationProvider(context)
            LocationProviderType.AOSP -> AOSPLocationProvider(context)
            LocationProviderType.GNSS_RAW -> {
                // Guard for API levels below 26, where an AOSP provider is built instead of the
                // raw one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    GNSSRawProvider(context)
                } else {
                    Log.w(TAG, "GNSS Raw requires API 26+, falling back to AOSP")
                    AOSPLocationProvider(context)
                }
            }
        }
    }

    fun isProviderAvailable(type: LocationProviderType): Boolean {
        return when (type) {
            LocationProviderType.FUSED -> checkGooglePlayServicesAvailable()
            LocationProviderType.AOSP -> true
            LocationProviderType.GNSS_RAW -> checkGnssRawSupport()
        }
    }

    private fun checkGooglePlayServicesAvailable(): Boolean {
        return try {
            val api = GoogleApiAvailability.getInstance()
            val result = api.isGooglePlayServicesAvailable(context)
            result == ConnectionResult.SUCCESS
        } catch (e: Exception) {
            Log.w(TAG, "Error checking Google Play Services", e)
            false
        }
    }

    @Suppress("DEPRECATION")
    private fun checkGnssRawSupport(): Boolean {
        // Below API 26 raw measurements are unsupported. On API 31 and up the GNSS capabilities
        // decide, and in between an enabled GPS provider is accepted. A missing LocationManager or
        // any exception also yields false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE)
                as? android.location.LocationManager ?: return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val caps = locationManager.gnssCapabilities
                caps?.hasMeasurements() == true
            } else {
                locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error checking GNSS raw support", e)
            false
        }
    }

    /**
     * Maps an unavailable type to a substitute. For example, GNSS_RAW becomes FUSED when Play
     * Services are available and AOSP otherwise, and AOSP maps to itself because its check never
     * fails.
     */
    private fun getFallbackProvider(requested: LocationProviderType): LocationProviderType {
        return when (requested) {
            LocationProviderType.FUSED -> LocationProviderType.AOSP
            LocationProviderType.AOSP -> LocationProviderType.AOSP
            LocationProviderType.GNSS_RAW -> {
                if (isProviderAvailable(LocationProviderType.FUSED)) {
                    LocationProviderType.FUSED
                } else {
                    LocationProviderType.AOSP
                }
            }
        }
    }

    fun getAvailableProviders(): List<LocationProviderType> {
        // Keeps the enum declaration order, e.g. [FUSED, AOSP] on a device with Play Services but
        // no raw measurement support.
        return LocationProviderType.values().filter { isProviderAvailable(it) }
    }

    fun getCurrentProviderType(): LocationProviderType? = currentType

    fun release() {
        try {
            // Errors from stopUpdates are logged and swallowed so the cache below is still
            // cleared.
            currentProvider?.stopUpdates()
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing provider", e)
        }
        currentProvider = null
        currentType = null
    }
}
