/*
 * Checks how LocationProviderManager resolves a requested provider type. It falls back towards the
 * native AOSP provider when Play services or raw GNSS measurements are missing. Requests that
 * resolve to the same type share one instance until release is called.
 */
package com.eldaren.location

import android.content.Context
import android.content.pm.PackageInfo
import android.location.GnssCapabilities
import android.location.LocationManager
import com.eldaren.AppTestRunner
import com.eldaren.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class LocationProviderManagerTest {

    private val manager = LocationProviderManager(app)

    private fun resolved(type: LocationProviderType) = manager.getProvider(type).javaClass

    @Test
    fun unavailableProvidersFallBackThroughFusedToNativeGps() {
        // On a bare Robolectric device only AOSP is listed, and both FUSED and GNSS_RAW resolve to
        // it.
        assertEquals(listOf(LocationProviderType.AOSP), manager.getAvailableProviders())
        assertEquals(AOSPLocationProvider::class.java, resolved(LocationProviderType.FUSED))
        assertEquals(AOSPLocationProvider::class.java, resolved(LocationProviderType.GNSS_RAW))

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        // With Play services present but no measurement support, GNSS_RAW falls back to FUSED
        // rather than straight to AOSP.
        assertEquals(FusedLocationProvider::class.java, resolved(LocationProviderType.GNSS_RAW))

        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setGnssCapabilities(GnssCapabilities.Builder().setHasMeasurements(true).build())
        assertEquals(GNSSRawProvider::class.java, resolved(LocationProviderType.GNSS_RAW))
    }

    @Test
    fun requestsThatResolveToTheSameTypeShareOneProviderUntilReleased() {
        val first = manager.getProvider(LocationProviderType.FUSED)
        // FUSED resolves to AOSP here, so the later request for AOSP gets the very same object.
        assertSame(first, manager.getProvider(LocationProviderType.AOSP))
        manager.release()
        assertEquals(null, manager.getCurrentProviderType())
        assert(first !== manager.getProvider(LocationProviderType.AOSP))
    }
}
