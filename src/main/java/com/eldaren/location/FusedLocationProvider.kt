/*
 * Adapts the Play Services fused location client to the same LocationProvider interface.
 * startUpdates builds a high-accuracy request whose interval and minimum interval both equal
 * intervalMs and whose batching delay is twice that. It creates the callback first and only then
 * checks permission before requesting updates on the main looper. Each result forwards just its
 * latest location, followed by a GnssStatusInfo with zero satellites, since the fused API supplies
 * none. stopUpdates removes the callback and clears state. The file also holds the
 * Location-to-Coordinate conversion used by both providers.
 */
package com.eldaren.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.util.Log

import androidx.core.app.ActivityCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.eldaren.models.Coordinate

/**
 * Google Fused Location Provider.
 * Uses Google Play Services location APIs.
 */
class FusedLocationProvider(private val context: Context) : LocationProvider {

    companion object {
        private const val TAG = "FusedLocationProvider"
    }

    /**
     * Used as the provider tag on every Coordinate this class emits.
     */
    override val providerName: String = "fused"

    private var fusedClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null
    private var updateCallback: LocationUpdateCallback? = null

    override fun isAvailable(): Boolean {
        return try {
            // Any result other than SUCCESS, including one that only asks for an update, counts as
            // unavailable.
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (e: Exception) {
            Log.w(TAG, "Error checking Google Play Services availability", e)
            false
        }
    }

    override fun startUpdates(intervalMs: Long, callback: LocationUpdateCallback) {
        updateCallback = callback
        fusedClient = LocationServices.getFusedLocationProviderClient(context)

        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            intervalMs
        ).apply {
            // Setting the minimum equal to the interval stops faster delivery even when other
            // clients request faster updates.
            setMinUpdateIntervalMillis(intervalMs)
            // Allows batching. With 5000 ms, delivery may wait up to 10000 ms, and a batched
            // result holding two fixes still forwards only the last.
            setMaxUpdateDelayMillis(intervalMs * 2)
        }.build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // A result with no location is skipped without a status update.
                val location = result.lastLocation ?: return
                val coordinate = location.toCoordinate(providerName)
                updateCallback?.onLocationUpdate(coordinate)
                updateCallback?.onGnssStatus(
                    GnssStatusInfo(
                        satellitesUsed = 0,
                        satellitesVisible = 0,
                        avgSignalStrength = 0f,
                        state = GnssState.LOCKED
                    )
                )
            }
        }

        // The permission check comes after the client and callback are assigned, so on denial they
        // stay set until stopUpdates clears them.
        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            callback.onError(LocationProviderError.PERMISSION_DENIED)
            return
        }

        try {
            fusedClient?.requestLocationUpdates(
                locationRequest,
                locationCallback!!,
                Looper.getMainLooper()
            )
            Log.d(TAG, "Started location updates with interval: ${intervalMs}ms")
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception starting location updates", e)
            callback.onError(LocationProviderError.PERMISSION_DENIED)
        } catch (e: Exception) {
            Log.e(TAG, "Error starting location updates", e)
            callback.onError(LocationProviderError.UNKNOWN)
        }
    }

    override fun stopUpdates() {
        try {
            locationCallback?.let {
                fusedClient?.removeLocationUpdates(it)
            }
            Log.d(TAG, "Stopped location updates")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping location updates", e)
        }
        locationCallback = null
        fusedClient = null
        updateCallback = null
    }

    /**
     * Every path returns null: a granted permission returns null directly, and a denial or
     * exception falls through to the final null.
     */
    override fun getLastLocation(): Location? {
        try {
            if (ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Note: FusedLocationProviderClient.getLastLocation() is async
                // For synchronous access, we return null
                return null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting last location", e)
        }
        return null
    }
}

/**
 * Extension function to convert AOSP Location to Coordinate
 */
fun Location.toCoordinate(providerName: String): Coordinate {
    // Accuracy, speed and bearing are copied as-is and read 0 when the fix lacks them. The three
    // optional accuracies exist only from API 26 and become null when absent. The timestamp is the
    // fix time in UTC milliseconds.
    return Coordinate(
        latitude = latitude,
        longitude = longitude,
        altitude = altitude,
        accuracy = accuracy,
        speed = speed,
        heading = bearing,
        timestamp = time,
        provider = providerName,
        verticalAccuracy = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && hasVerticalAccuracy()) verticalAccuracyMeters else null,
        speedAccuracy = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && hasSpeedAccuracy()) speedAccuracyMetersPerSecond else null,
        bearingAccuracy = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && hasBearingAccuracy()) bearingAccuracyDegrees else null
    )
}
