/*
 * Supplies GPS location fixes enriched with summaries of raw GNSS measurements and satellite
 * status. startUpdates registers three platform callbacks. The measurements and status callbacks
 * each keep only their latest summary in fields, and the location listener throttles fixes and
 * merges those summaries into a Coordinate. Each processed satellite status event also pushes a
 * GnssStatusInfo to the caller, with a state that depends on whether any fix has arrived.
 * stopUpdates unregisters everything and resets all shared state, so a later startUpdates begins
 * fresh.
 */
package com.eldaren.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssMeasurement
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import com.eldaren.models.Coordinate

/**
 * GNSS Raw measurements location provider
 * Uses GnssMeasurementsEvent for real-time satellite data and raw measurements
 */
class GNSSRawProvider(private val context: Context) : LocationProvider {
    
    companion object {
        private const val TAG = "GNSSRawProvider"
    }
    
    private var locationManager: LocationManager? = null
    private var locationListener: LocationListener? = null
    private var measurementsCallback: GnssMeasurementsEvent.Callback? = null
    private var gnssStatusCallback: GnssStatus.Callback? = null
    private var updateCallback: LocationUpdateCallback? = null
    /**
     * Wall-clock millis of the last delivered coordinate. Zero means none yet, so the first fix
     * always passes the throttle because now minus zero is far above any interval.
     */
    private var lastReportedTime: Long = 0
    /**
     * Status and measurement events arriving within 100 ms of the last processed one are dropped,
     * and these stamps record that last one.
     */
    private var lastStatusUpdateTime: Long = 0
    private var lastMeasurementsUpdateTime: Long = 0
    
    /**
     * Replaced by the interval given to startUpdates, and used only for the fix throttle.
     */
    private var configuredIntervalMs: Long = 10000
    
    override val providerName = "gnss_raw"
    
    // GNSS raw measurements state
    private var currentMeasurements: GnssMeasurementsData? = null
    /**
     * Latest satellite summary, null until the first status event is processed. The fix path reads
     * it but never writes it.
     */
    private var currentSatelliteStatus: SatelliteStatus? = null
    /**
     * Set on the first fix and kept until stopUpdates, so satellite status reports LOCKED from
     * then on even if the counts drop.
     */
    private var hasLocationFix: Boolean = false
    
    /**
     * Below API 26 this always returns false. On API 31 and above it needs hardware measurement
     * capability. On API 26 to 30 it only checks that the GPS provider is enabled, so a true
     * result does not prove raw measurements work; STATUS_NOT_SUPPORTED reports that later.
     */
    override fun isAvailable(): Boolean {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return false
        }
        
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
            
        return try {
            // Check if GNSS measurements are supported
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                lm.gnssCapabilities?.hasMeasurements() == true
            } else {
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error checking GNSS raw support", e)
            false
        }
    }
    
    /**
     * Checks the SDK level and then the permission before storing any listener. On either failure
     * the caller gets one error and nothing is registered. Calling it again without stopUpdates
     * overwrites the fields and leaves the earlier registrations in place.
     */
    override fun startUpdates(intervalMs: Long, callback: LocationUpdateCallback) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            callback.onError(LocationProviderError.HARDWARE_UNAVAILABLE)
            return
        }
        
        // The interval and reset stamp are stored before the permission check, so they change even
        // when start fails.
        configuredIntervalMs = intervalMs
        lastReportedTime = 0
        
        // Check permissions
        if (ActivityCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            callback.onError(LocationProviderError.PERMISSION_DENIED)
            return
        }
        
        // Stored before the listeners are built, because the location listener and status
        // processing read this field rather than the parameter.
        updateCallback = callback
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        
        // Create GNSS measurements callback
        measurementsCallback = object : GnssMeasurementsEvent.Callback() {
            override fun onGnssMeasurementsReceived(eventArgs: GnssMeasurementsEvent) {
                processGnssMeasurements(eventArgs)
            }
            
            @Deprecated("Deprecated in API 31")
            override fun onStatusChanged(status: Int) {
                when (status) {
                    GnssMeasurementsEvent.Callback.STATUS_NOT_SUPPORTED -> {
                        Log.w(TAG, "GNSS measurements not supported on this device")
                        // Uses the callback passed to this start call, not the field, so it
                        // reports to that caller even if the field is later cleared.
                        callback.onError(LocationProviderError.HARDWARE_UNAVAILABLE)
                    }
                    GnssMeasurementsEvent.Callback.STATUS_READY -> {
                        Log.d(TAG, "GNSS measurements ready")
                    }
                    GnssMeasurementsEvent.Callback.STATUS_LOCATION_DISABLED -> {
                        Log.w(TAG, "Location disabled")
                        callback.onProviderStatusChanged(false)
                    }
                }
            }
        }
        
        // Create GNSS status callback for satellite information
        gnssStatusCallback = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                processSatelliteStatus(status)
            }
            
            override fun onStarted() {
                Log.d(TAG, "GNSS started")
            }
            
            override fun onStopped() {
                Log.d(TAG, "GNSS stopped")
            }
        }
        
        // Create location listener
        locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Set before the throttle, so a throttled fix still counts as a lock for later
                // status reports.
                hasLocationFix = true
                
                val now = System.currentTimeMillis()
                val timeSinceLastReport = now - lastReportedTime
                // Allows 10% early delivery. With 10000 ms the minimum is 9000 ms, so a fix 9500
                // ms after the last one is reported and one at 8000 ms is dropped.
                val minIntervalMs = (configuredIntervalMs * 0.9).toLong()
                
                if (timeSinceLastReport < minIntervalMs) {
                    Log.v(TAG, "Throttled GNSS update (${timeSinceLastReport}ms since last)")
                    return
                }
                
                // Create enhanced coordinate with GNSS raw data
                val coordinate = createEnhancedCoordinate(location)
                updateCallback?.onLocationUpdate(coordinate)
                // Stamped only after delivery. The status report that follows reuses the cached
                // satellite summary marked LOCKED and is skipped if no status event has been
                // processed yet.
                lastReportedTime = now
                
                // Report GNSS status
                currentSatelliteStatus?.let { satStatus ->
                    updateCallback?.onGnssStatus(GnssStatusInfo(
                        satellitesVisible = satStatus.satellitesVisible,
                        satellitesUsed = satStatus.satellitesUsed,
                        avgSignalStrength = satStatus.avgSignalStrength,
                        state = GnssState.LOCKED
                    ))
                }
            }
            
            override fun onProviderEnabled(provider: String) {
                Log.d(TAG, "Provider enabled: $provider")
                updateCallback?.onProviderStatusChanged(true)
            }
            
            override fun onProviderDisabled(provider: String) {
                Log.d(TAG, "Provider disabled: $provider")
                updateCallback?.onProviderStatusChanged(false)
            }
            
            @Deprecated("Deprecated in API 29")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                // Not used for GPS provider
            }
        }
        
        // A null handler means the two GNSS callbacks run on the calling thread's looper, while
        // fixes run on the main looper. If a later registration throws, earlier ones stay
        // registered until stopUpdates.
        try {
            // Register GNSS measurements callback
            locationManager?.registerGnssMeasurementsCallback(measurementsCallback!!, null)
            
            // Register GNSS status callback
            locationManager?.registerGnssStatusCallback(gnssStatusCallback!!, null)
            
            // Register location listener
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                intervalMs,
                0f,
                locationListener!!,
                Looper.getMainLooper()
            )
            
            Log.d(TAG, "GNSS Raw provider started with interval: ${intervalMs}ms")
            
        } catch (e: SecurityException) {
            // A permission revoked between the check and registration is reported as
            // PERMISSION_DENIED, and any other failure is reported as UNKNOWN.
            Log.e(TAG, "Security exception starting GNSS updates", e)
            callback.onError(LocationProviderError.PERMISSION_DENIED)
        } catch (e: Exception) {
            Log.e(TAG, "Error starting GNSS updates", e)
            callback.onError(LocationProviderError.UNKNOWN)
        }
    }
    
    /**
     * Summarises one measurements event into currentMeasurements, which the next delivered fix
     * reads. Only code-locked measurements count. Their pseudorange rate uncertainties are
     * averaged, their constellations are collected, and the clock bias and drift are kept.
     */
    private fun processGnssMeasurements(eventArgs: GnssMeasurementsEvent) {
        val now = System.currentTimeMillis()
        
        // Throttle measurements processing
        if (now - lastMeasurementsUpdateTime < 100) {
            return
        }
        // Only processed events move the stamp. A dropped event leaves the previous summary in
        // place.
        lastMeasurementsUpdateTime = now
        
        val clock = eventArgs.clock
        val rawMeasurements = eventArgs.measurements
        
        var totalPseudorangeRateUncertainty = 0.0
        var validMeasurements = 0
        val constellations = mutableSetOf<String>()
        
        for (measurement in rawMeasurements) {
            // This is a bit test on the state flags. A measurement without code lock adds nothing
            // to the count, the average or the constellation set.
            if (measurement.state and GnssMeasurement.STATE_CODE_LOCK != 0) {
                totalPseudorangeRateUncertainty += measurement.pseudorangeRateUncertaintyMetersPerSecond
                validMeasurements++
                
                // Track constellation type
                val constellationName = when (measurement.constellationType) {
                    GnssStatus.CONSTELLATION_GPS -> "GPS"
                    GnssStatus.CONSTELLATION_SBAS -> "SBAS"
                    GnssStatus.CONSTELLATION_GLONASS -> "GLONASS"
                    GnssStatus.CONSTELLATION_QZSS -> "QZSS"
                    GnssStatus.CONSTELLATION_BEIDOU -> "BEIDOU"
                    GnssStatus.CONSTELLATION_GALILEO -> "GALILEO"
                    GnssStatus.CONSTELLATION_IRNSS -> "IRNSS"
                    else -> "UNKNOWN"
                }
                // The set removes duplicates. Three GPS and two GALILEO measurements become
                // "GALILEO,GPS" after sorting.
                constellations.add(constellationName)
            }
        }
        
        // Replaces the whole previous summary. Uncertainties of 0.2 and 0.4 give 0.3, and the
        // average is null when no measurement had code lock.
        currentMeasurements = GnssMeasurementsData(
            measurementCount = validMeasurements,
            avgPseudorangeRateUncertainty = if (validMeasurements > 0) totalPseudorangeRateUncertainty / validMeasurements else null,
            constellations = constellations.sorted().joinToString(","),
            clockBiasNanos = clock.biasNanos,
            clockDriftNanosPerSecond = clock.driftNanosPerSecond
        )
        
        Log.v(TAG, "GNSS measurements: count=$validMeasurements, constellations=${constellations.joinToString()}")
    }
    
    /**
     * Counts all satellites in the event as visible, but averages C/N0 only over those used in the
     * fix. It then caches the summary and pushes a status report every time it is not throttled.
     */
    private fun processSatelliteStatus(status: GnssStatus) {
        val now = System.currentTimeMillis()
        
        // Throttle status updates
        if (now - lastStatusUpdateTime < 100) {
            return
        }
        lastStatusUpdateTime = now
        
        var usedInFix = 0
        val visible = status.satelliteCount
        var totalSignalStrength = 0f
        
        for (i in 0 until status.satelliteCount) {
            if (status.usedInFix(i)) {
                usedInFix++
                totalSignalStrength += status.getCn0DbHz(i)
            }
        }
        
        // Two used satellites at 30 and 40 dB-Hz give 35. The value is 0 when none is used, so the
        // division never runs on zero.
        currentSatelliteStatus = SatelliteStatus(
            satellitesUsed = usedInFix,
            satellitesVisible = visible,
            avgSignalStrength = if (usedInFix > 0) totalSignalStrength / usedInFix else 0f
        )
        
        Log.d(TAG, "Satellite status: used=$usedInFix, visible=$visible, avgCn0=${currentSatelliteStatus?.avgSignalStrength}")
        
        // Report updated GNSS status
        val gnssState = when {
            // Order matters. Any fix since start wins, and otherwise any visible satellite means
            // ACQUIRING, since used satellites are always a subset of visible ones. SEARCHING
            // appears only when the event lists no satellites.
            hasLocationFix -> GnssState.LOCKED
            usedInFix > 0 -> GnssState.ACQUIRING
            visible > 0 -> GnssState.ACQUIRING
            else -> GnssState.SEARCHING
        }
        
        updateCallback?.onGnssStatus(GnssStatusInfo(
            satellitesVisible = visible,
            satellitesUsed = usedInFix,
            avgSignalStrength = currentSatelliteStatus?.avgSignalStrength ?: 0f,
            state = gnssState
        ))
    }
    
    /**
     * Copies the fix fields from Location and adds the cached summaries, read once into locals.
     * The satellite count is satellites used in the fix, not visible ones. The GNSS fields are
     * null until their first event, and the optional accuracies are null when the Location lacks
     * them.
     */
    private fun createEnhancedCoordinate(location: Location): Coordinate {
        val measurements = currentMeasurements
        val satellites = currentSatelliteStatus
        
        return Coordinate(
            latitude = location.latitude,
            longitude = location.longitude,
            altitude = location.altitude,
            accuracy = location.accuracy,
            speed = location.speed,
            heading = location.bearing,
            timestamp = location.time,
            provider = providerName,
            satelliteCount = satellites?.satellitesUsed,
            verticalAccuracy = if (location.hasVerticalAccuracy()) location.verticalAccuracyMeters else null,
            speedAccuracy = if (location.hasSpeedAccuracy()) location.speedAccuracyMetersPerSecond else null,
            bearingAccuracy = if (location.hasBearingAccuracy()) location.bearingAccuracyDegrees else null,
            gnssConstellations = measurements?.constellations,
            pseudorangeRateUncertainty = measurements?.avgPseudorangeRateUncertainty
        )
    }
    
    /**
     * Unregistering sits inside try, so a failure there still lets every field reset. The stamps
     * return to zero, so the first fix after a restart is reported at once.
     */
    override fun stopUpdates() {
        try {
            // Unregister GNSS callbacks
            measurementsCallback?.let { locationManager?.unregisterGnssMeasurementsCallback(it) }
            gnssStatusCallback?.let { locationManager?.unregisterGnssStatusCallback(it) }
            locationListener?.let { locationManager?.removeUpdates(it) }
            
            Log.d(TAG, "Stopped GNSS raw updates")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping GNSS updates", e)
        }
        
        measurementsCallback = null
        gnssStatusCallback = null
        locationListener = null
        locationManager = null
        updateCallback = null
        currentMeasurements = null
        currentSatelliteStatus = null
        hasLocationFix = false
        lastReportedTime = 0
        lastStatusUpdateTime = 0
        lastMeasurementsUpdateTime = 0
    }
    
    /**
     * Returns null before startUpdates or after stopUpdates because the manager field is null
     * then. It also returns null without fine location permission.
     */
    override fun getLastLocation(): Location? {
        return try {
            if (ActivityCompat.checkSelfPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            } else {
                null
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception getting last location", e)
            null
        }
    }
    
    /**
     * Cached summary of one satellite status event, built by processSatelliteStatus.
     */
    private data class SatelliteStatus(
        val satellitesUsed: Int,
        val satellitesVisible: Int,
        val avgSignalStrength: Float
    )
    
    /**
     * Cached summary of one measurements event. The constellation names are comma-joined and
     * sorted.
     */
    private data class GnssMeasurementsData(
        val measurementCount: Int,
        val avgPseudorangeRateUncertainty: Double?,
        val constellations: String,
        val clockBiasNanos: Double,
        val clockDriftNanosPerSecond: Double
    )
}
