/*
 * End-to-end tests of tracking as a user runs it: Start is pressed on the main screen and the
 * intent is delivered to LocationService. The tests check what then runs: wake lock, keep-alive
 * job, alarm, location requests and foreground notification. They also check how each provider
 * type throttles and stores fixes, and how satellite status reaches the main screen. Finally,
 * stopping or destroying the service must undo all of it.
 */
package com.eldaren.services

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.GnssCapabilities
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.widget.Button
import com.eldaren.AppTestRunner
import com.eldaren.R
import com.eldaren.Tracking
import com.eldaren.location.AOSPLocationProvider
import com.eldaren.location.FusedLocationProvider
import com.eldaren.location.GNSSRawProvider
import com.eldaren.app
import com.eldaren.database.UploadLogEntity
import com.eldaren.saveSettings
import com.eldaren.stats
import com.eldaren.status
import com.eldaren.storedCoordinates
import com.eldaren.validSettings
import com.eldaren.waitUntil
import com.eldaren.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class TrackingTest {

    /**
     * A getter, so each use fetches the service from the current test's application.
     */
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun fix(provider: String, accuracy: Float, time: Long) = Location(provider).apply {
        latitude = 52.52
        longitude = 13.40
        this.accuracy = accuracy
        this.time = time
    }

    /**
     * Each satellite is GPS with ids 1 to visible, and all share the same cn0. Only the first used
     * of them are flagged as used in the fix.
     */
    private fun satellites(visible: Int, used: Int, cn0: Float): GnssStatus = GnssStatus.Builder().apply {
        for (svid in 1..visible) {
            addSatellite(GnssStatus.CONSTELLATION_GPS, svid, cn0, 0f, 0f, true, true, svid <= used, false, 0f, false, 0f)
        }
    }.build()

    @Test
    fun startWithInvalidSettingsStartsNothing() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<Button>(R.id.startButton).performClick()

        // The refusal shows as a toast. The checks after it confirm that no service was started
        // and that the tracking state stays false.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Please configure settings first" }
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(runBlocking { SettingsService(app).getTrackingState() })
    }

    @Test
    fun startRunsTheServiceInTheForegroundWithAllItsParts() {
        saveSettings(validSettings(provider = "AOSP"))
        // A SUCCESS row is logged before start, and the count of 0 checked below shows that
        // starting tracking cleared the upload log.
        runBlocking {
            StorageService.getInstance(app).getUploadLogDao()
                .insert(UploadLogEntity(timestamp = 1, coordinatesSent = 1, status = "SUCCESS", errorMessage = null, firstCoordinateId = 1, lastCoordinateId = 1))
        }
        val tracking = Tracking()
        val service = tracking.service.get()

        assertEquals(LocationService.ACTION_START_TRACKING, tracking.startIntent.action)
        assertEquals(0, runBlocking { StorageService.getInstance(app).getUploadLogDao().getSuccessfulUploadCount() })
        assertTrue(runBlocking { SettingsService(app).getTrackingState() })
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(1001)
        assertEquals(LocationServiceJobService::class.java.name, job.service.className)
        // Start leaves exactly one AlarmManager alarm pending.
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        assertEquals(1, alarms.size)
        // The native provider asks for GPS updates at the 10_000 ms gpsIntervalMs of
        // validSettings.
        assertEquals(listOf(10_000L), shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).map { it.intervalMillis })
        assertTrue(service.currentProvider is AOSPLocationProvider)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_title), shadowOf(notification).contentTitle)
    }

    @Test
    fun nativeGpsStoresThrottledFixesWithSatellitesAndShowsThemOnTheMainScreen() {
        // The providers throttle on the wall clock: 90 % of one second here.
        saveSettings(validSettings(provider = "AOSP").copy(gpsIntervalMs = 1_000))
        // The network provider is enabled so that a network fix can be delivered later.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val tracking = Tracking()
        val shadowLocation = shadowOf(locationManager)

        shadowLocation.simulateGnssStatus(satellites(visible = 7, used = 7, cn0 = 0f))
        shadowLocation.simulateLocation(fix(LocationManager.GPS_PROVIDER, 4.27f, time = 1_000))
        // This fix arrives well within 900 ms of the previous one on the wall clock and is
        // dropped, whatever its own time field says.
        shadowLocation.simulateLocation(fix(LocationManager.GPS_PROVIDER, 3f, time = 2_000))
        // The kept 4.27 m fix appears rounded to ±4.3m, with 7 of 7 satellites used.
        waitUntil { tracking.main.get().stats().contains("Status: ±4.3m (7/7 sats)") }

        // 950 ms clears the 900 ms throttle on the wall clock before the network fix arrives.
        Thread.sleep(950)
        shadowLocation.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 20f, time = 10_000))
        waitUntil { storedCoordinates().size == 2 }
        val (gps, network) = storedCoordinates()
        // The GPS row carries the satellite count from the status event; the network row has none.
        assertEquals(listOf("gps", 4.27f, 7), listOf(gps.provider, gps.accuracy, gps.satelliteCount))
        assertEquals(listOf("network", 20f, null), listOf(network.provider, network.accuracy, network.satelliteCount))
    }

    @Test
    fun gnssRawBroadcastsSatelliteStatusAndStoresFixes() {
        // Raw measurement support keeps GNSS_RAW from falling back to another provider.
        shadowOf(locationManager).setGnssCapabilities(GnssCapabilities.Builder().setHasMeasurements(true).build())
        saveSettings(validSettings(provider = "GNSS_RAW"))
        val tracking = Tracking()
        val shadowLocation = shadowOf(locationManager)
        assertTrue(tracking.service.get().currentProvider is GNSSRawProvider)

        // No satellite is used in a fix yet, so the screen shows acquiring with 0 of 9.
        shadowLocation.simulateGnssStatus(satellites(visible = 9, used = 0, cn0 = 20f))
        waitUntil { tracking.main.get().stats().contains("Status: Acquiring: 0/9 sats") }

        Thread.sleep(150) // status events closer than 100 ms are dropped
        shadowLocation.simulateGnssStatus(satellites(visible = 12, used = 7, cn0 = 31.6f))
        shadowLocation.simulateLocation(fix(LocationManager.GPS_PROVIDER, 4.27f, time = 1_000))
        // 31.6 dB-Hz is shown rounded to 32dB, alongside 7 of 12 satellites used.
        waitUntil { tracking.main.get().stats().contains("Status: ±4.3m (7/12 sats 32dB)") }
        waitUntil { storedCoordinates().size == 1 }
        // The row is tagged gnss_raw, not gps, though the location came from the GPS provider.
        assertEquals(listOf("gnss_raw", 7), storedCoordinates().map { it.provider } + storedCoordinates().map { it.satelliteCount })
    }

    @Test
    fun fusedFixesComeThroughPlayServicesWhenInstalledElseNativeGps() {
        saveSettings(validSettings(provider = "FUSED"))
        // Without Play services, FUSED resolves to the native provider.
        assertTrue(Tracking().service.get().currentProvider is AOSPLocationProvider)

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        shadowOf(locationManager).setProviderEnabled(LocationManager.FUSED_PROVIDER, true)
        // A second start through the Start button: with Play services installed and the fused
        // provider enabled, FUSED now resolves to FusedLocationProvider.
        val tracking = Tracking()
        assertTrue(tracking.service.get().currentProvider is FusedLocationProvider)
        assertEquals(listOf(10_000L), shadowOf(locationManager).getLocationRequests(LocationManager.FUSED_PROVIDER).map { it.intervalMillis })

        shadowOf(locationManager).simulateLocation(fix(LocationManager.FUSED_PROVIDER, 6f, time = 1_000))
        waitUntil { storedCoordinates().size == 1 }
        assertEquals("fused", storedCoordinates().single().provider)
    }

    @Test
    fun stopUndoesEverythingStartDid() {
        saveSettings(validSettings(provider = "AOSP"))
        val tracking = Tracking()
        val service = tracking.service.get()

        // stop returns the intent the Stop button sent, and each check after it mirrors something
        // that start set up.
        assertEquals(LocationService.ACTION_STOP_TRACKING, tracking.stop().action)

        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty())
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).notificationShouldRemoved)
        assertTrue(shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.isEmpty())
        assertNull((app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(1001))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The saved tracking state may clear after stop returns, so it is polled.
        waitUntil { !runBlocking { SettingsService(app).getTrackingState() } }
        assertEquals("Offline", tracking.main.get().status())
    }

    @Test
    fun stopWhileStartIsLoadingSettingsLeavesNothingRunning() {
        saveSettings(validSettings(provider = "AOSP"))
        // The service is built without the Tracking helper so both commands can be sent back to
        // back, before start has finished loading settings.
        val service = Robolectric.buildService(LocationService::class.java).create().get()

        service.onStartCommand(Intent(app, LocationService::class.java).setAction(LocationService.ACTION_START_TRACKING), 0, 1)
        service.onStartCommand(Intent(app, LocationService::class.java).setAction(LocationService.ACTION_STOP_TRACKING), 0, 2)
        // Half a second of real time, then an idle of the main looper, gives the interrupted start
        // a chance to finish before the checks.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        // No foreground notification and no location listener mean the late start did not go ahead
        // after stop.
        assertNull(shadowOf(service).lastForegroundNotification)
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun destroyWithoutStopReleasesProviderAndWakeLock() {
        saveSettings(validSettings(provider = "AOSP"))
        val tracking = Tracking()

        // destroy goes straight to onDestroy without any stop intent.
        tracking.service.destroy()

        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
