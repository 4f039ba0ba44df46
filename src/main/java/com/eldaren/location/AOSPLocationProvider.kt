/*
 * Adapts the platform LocationManager to the LocationProvider interface. startUpdates checks
 * fine-location permission, registers a GNSS status callback that counts the satellites used in
 * the fix, then requests GPS updates at the given interval and network updates at twice that
 * interval, both on the main looper. The two listeners share one throttle timestamp, so within an
 * interval window whichever source arrives first is reported and the other is dropped. Each
 * reported fix becomes a Coordinate, followed by a GnssStatusInfo built from the same satellite
 * count. stopUpdates unregisters everything and clears the listeners, callback, count and throttle
 * time, so a later startUpdates begins fresh.
 */
package com.eldaren.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log

import androidx.core.app.ActivityCompat

import com.eldaren.models.Coordinate

/**
 * AOSP native LocationManager provider.
 * Uses standard Android location APIs (GPS_PROVIDER, NETWORK_PROVIDER).
 */
class AOSPLocationProvider(private val context: Context) : LocationProvider {

    companion object {
        private const val TAG = "AOSPLocationProvider"
    }

    override val providerName: String = "gps"

    private var locationManager: LocationManager? = null
    private var gpsListener: LocationListener? = null
    private var networkListener: LocationListener? = null
    private var gnssStatusCallback: GnssStatus.Callback? = null
    private var updateCallback: LocationUpdateCallback? = null
    /**
     * Written by the GNSS callback and read by both listeners. It stays 0 below API 24 or when the
     * callback could not be registered.
     */
    private var currentSatelliteCount = 0
    /**
     * A value of 0 lets the next fix pass the throttle, because now minus 0 exceeds any realistic
     * interval.
     */
    private var lastReportedTime = 0L
    // Minimum time between reported updates (throttle)
    private var configuredIntervalMs = 10000L

    override fun isAvailable(): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // Only the GPS provider is checked, so a device with just network location enabled reports
        // unavailable here.
        return lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
    }

    override fun startUpdates(intervalMs: Long, callback: LocationUpdateCallback) {
        updateCallback = callback
        configuredIntervalMs = intervalMs
        // Reset so the first fix of a new session is not throttled against the previous session's
        // last report.
        lastReportedTime = 0L
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Returns before any listener is created, so a stopUpdates call after a denial only
            // clears fields.
            callback.onError(LocationProviderError.PERMISSION_DENIED)
            return
        }

        // Create listeners
        gpsListener = createLocationListener("gps")
        // Both listeners come from the same factory, so they read and write the same
        // lastReportedTime and configuredIntervalMs.
        networkListener = createLocationListener("network")

        // Register GNSS status callback for satellite info (API 24+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gnssStatusCallback = object : GnssStatus.Callback() {
                override fun onSatelliteStatusChanged(status: GnssStatus) {
                    // Counts satellites used in the fix, not those merely visible: 12 reported
                    // with 7 used gives 7.
                    currentSatelliteCount = (0 until status.satelliteCount).count { i ->
                        status.usedInFix(i)
                    }
                }

                override fun onStarted() {
                    Log.d(TAG, "GNSS started")
                }

                override fun onStopped() {
                    Log.d(TAG, "GNSS stopped")
                }
            }
            try {
                // If this registration fails, updates still start, but every GPS coordinate
                // carries a satellite count of 0.
                locationManager?.registerGnssStatusCallback(gnssStatusCallback!!, null)
            } catch (e: SecurityException) {
                Log.w(TAG, "Could not register GNSS status callback", e)
            }
        }

        try {
            val lm = locationManager ?: return
            // Prefer GPS provider
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    intervalMs,
                    0f, // No minimum distance filter
                    gpsListener!!,
                    Looper.getMainLooper()
                )
                Log.d(TAG, "GPS provider started with interval: ${intervalMs}ms")
            } else {
                Log.w(TAG, "GPS provider not enabled")
                // GPS being off is reported, yet the network request below can still start, so
                // fixes may keep arriving from the network.
                callback.onProviderStatusChanged(false)
            }

            // Also listen to network as fallback
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // For example, a 10000 ms request asks the network for 20000 ms, and those fixes
                // still pass through the shared throttle.
                lm.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    intervalMs * 2,
                    0f,
                    networkListener!!,
                    Looper.getMainLooper()
                )
                Log.d(TAG, "Network provider started as fallback")
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception starting location updates", e)
            // The GNSS callback registered above stays registered until stopUpdates is called.
            callback.onError(LocationProviderError.PERMISSION_DENIED)
        } catch (e: Exception) {
            Log.e(TAG, "Error starting location updates", e)
            callback.onError(LocationProviderError.UNKNOWN)
        }
    }

    private fun createLocationListener(source: String): LocationListener {
        return object : LocationListener {
            override fun onLocationChanged(location: Location) {
                val now = System.currentTimeMillis()
                // Throttle updates based on configured interval
                val timeSinceLastReport = now - lastReportedTime
                // Accepts fixes that arrive up to 10% early. With 10000 ms, a fix 9000 ms after
                // the last report passes and one at 8999 ms is dropped.
                val minInterval = (configuredIntervalMs * 0.9).toLong() // Allow slight variance

                if (timeSinceLastReport >= minInterval) {
                    val coordinate = location.toCoordinate(source).copy(
                        satelliteCount = if (source == LocationManager.GPS_PROVIDER) {
                            currentSatelliteCount
                        } else null
                    )
                    updateCallback?.onLocationUpdate(coordinate)
                    // Uses wall-clock time, so a change to the device clock shifts when the next
                    // fix passes the throttle.
                    lastReportedTime = now
                    // Visible and used are both set to the used count, and the state is LOCKED
                    // whenever any fix, GPS or network, is reported.
                    updateCallback?.onGnssStatus(
                        GnssStatusInfo(
                            satellitesUsed = currentSatelliteCount,
                            satellitesVisible = currentSatelliteCount,
                            avgSignalStrength = 0f,
                            state = GnssState.LOCKED
                        )
                    )
                    Log.d(TAG, "Location from $source: ${location.latitude}, ${location.longitude}, sats=$currentSatelliteCount")
                } else {
                    Log.v(TAG, "Throttled $source update (${timeSinceLastReport}ms since last)")
                }
            }

            @Deprecated("Deprecated in API 29")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                Log.d(TAG, "Status changed: $provider -> $status")
            }

            override fun onProviderEnabled(provider: String) {
                Log.d(TAG, "Provider enabled: $provider")
                // Only GPS changes reach the callback. Network toggles are only logged.
                if (provider == LocationManager.GPS_PROVIDER) {
                    updateCallback?.onProviderStatusChanged(true)
                }
            }

            override fun onProviderDisabled(provider: String) {
                Log.d(TAG, "Provider disabled: $provider")
                if (provider == LocationManager.GPS_PROVIDER) {
                    updateCallback?.onProviderStatusChanged(false)
                }
            }
        }
    }

    override fun stopUpdates() {
        // Removal sits inside the try so that the state reset below runs even if unregistering
        // throws.
        try {
            gpsListener?.let { locationManager?.removeUpdates(it) }
            networkListener?.let { locationManager?.removeUpdates(it) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                gnssStatusCallback?.let {
                    locationManager?.unregisterGnssStatusCallback(it)
                }
            }
            Log.d(TAG, "Stopped location updates")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping location updates", e)
        }
        gpsListener = null
        networkListener = null
        gnssStatusCallback = null
        locationManager = null
        updateCallback = null
        currentSatelliteCount = 0
        lastReportedTime = 0L
    }

    override fun getLastLocation(): Location? {
        return try {
            if (ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Prefers the GPS last-known fix and falls back to the network one. Before
                // startUpdates, or after stopUpdates, locationManager is null and this yields
                // null.
                locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            } else null
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception getting last location", e)
            null
        }
    }
}
