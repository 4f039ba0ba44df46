/*
 * Checks that a fix from GNSSRawProvider carries only the constellations and the mean
 * pseudorange-rate uncertainty of the raw measurements that have code lock. A measurements event
 * is simulated first, then a location, and the resulting Coordinate is caught by the callback.
 */
package com.eldaren.location

import android.Manifest
import android.content.Context
import android.location.GnssClock
import android.location.GnssMeasurement
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import com.eldaren.AppTestRunner
import com.eldaren.app
import com.eldaren.models.Coordinate
import com.eldaren.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class GNSSRawProviderTest {

    private fun measurement(constellation: Int, state: Int, uncertainty: Double) = GnssMeasurement().apply {
        constellationType = constellation
        this.state = state
        pseudorangeRateUncertaintyMetersPerSecond = uncertainty
    }

    @Test
    fun fixCarriesConstellationsAndMeanUncertaintyOfCodeLockedMeasurementsOnly() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fixes = mutableListOf<Coordinate>()
        GNSSRawProvider(app).startUpdates(10_000, object : LocationUpdateCallback {
            override fun onLocationUpdate(coordinate: Coordinate) { fixes += coordinate }
            override fun onError(error: LocationProviderError) {}
            override fun onProviderStatusChanged(enabled: Boolean) {}
        })
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

        // Only the first two measurements include STATE_CODE_LOCK. The GLONASS one has time of
        // week decoded alone, so neither its constellation nor its 9.0 uncertainty should appear.
        locationManager.simulateGnssMeasurementsEvent(
            GnssMeasurementsEvent.Builder().setClock(GnssClock()).setMeasurements(
                measurement(GnssStatus.CONSTELLATION_GPS, GnssMeasurement.STATE_CODE_LOCK, 0.2),
                measurement(GnssStatus.CONSTELLATION_GALILEO, GnssMeasurement.STATE_CODE_LOCK or GnssMeasurement.STATE_TOW_DECODED, 0.4),
                measurement(GnssStatus.CONSTELLATION_GLONASS, GnssMeasurement.STATE_TOW_DECODED, 9.0)
            ).build()
        )
        // The location follows the measurements event, since the assertions expect the fix to
        // carry that event's data.
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { accuracy = 3f; time = 1_000 })

        waitUntil { fixes.isNotEmpty() }
        // The expected string lists GALILEO before GPS, though GPS was the first measurement
        // given.
        assertEquals("GALILEO,GPS", fixes.single().gnssConstellations)
        // Mean of the two code-locked values: (0.2 + 0.4) / 2 = 0.3.
        assertEquals(0.3, fixes.single().pseudorangeRateUncertainty!!, 1e-9)
    }
}
