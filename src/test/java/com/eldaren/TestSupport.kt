/*
 * Shared helpers for the Robolectric tests. They poll the main looper until a condition holds,
 * build valid settings and fixes, and read the stored queue and the main screen's text. They also
 * drive the start and stop flow from MainActivity's buttons into LocationService.
 */
package com.eldaren

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.eldaren.database.CoordinateEntity
import com.eldaren.models.Coordinate
import com.eldaren.models.TrackerSettings
import com.eldaren.services.LocationService
import com.eldaren.services.SettingsService
import com.eldaren.services.StorageService
import com.eldaren.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Runs the main looper until the condition holds; work on Room's, OkHttp's and WorkManager's threads
 * goes on meanwhile. The looper's clock stays where it is.
 */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // Polls in 10 ms steps, so the default 10_000 ms gives 1000 rounds. A timeout under 10 gives
    // zero rounds and fails at once.
    repeat((timeoutMs / 10).toInt()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met within ${timeoutMs}ms")
}

fun <T : Any> waitFor(value: () -> T?): T {
    var result: T? = null
    // The non-null value that ended the wait is kept, so the caller gets that object rather than
    // the result of a second call, which may differ.
    waitUntil { value().also { result = it } != null }
    return result!!
}

fun validSettings(provider: String = "AOSP", apiUrl: String = "https://feed.example/feed") = TrackerSettings(
    apiUrl = apiUrl,
    authToken = "token-1",
    licensePlate = "AB-123",
    gpsIntervalMs = 10_000L,
    uploadIntervalMs = 60_000L,
    dataRetentionHours = 48L,
    locationProvider = provider
)

fun fixAt(time: Long) = Coordinate(52.5, 13.4, 0.0, 5f, 0f, 0f, time)

fun saveSettings(settings: TrackerSettings) = runBlocking { check(SettingsService(app).updateSettings(settings)) }

/**
 * Reads pending rows only, oldest first, up to 1000; rows already marked uploaded do not appear.
 */
fun storedCoordinates(): List<CoordinateEntity> =
    runBlocking { StorageService.getInstance(app).getCoordinateDao().getPendingCoordinatesOrderedByTimestamp(1000) }

fun MainActivity.stats(): String = findViewById<TextView>(R.id.statsTextView).text.toString()

fun MainActivity.status(): String = findViewById<TextView>(R.id.statusTextView).text.toString()

/**
 * The app as a user starts tracking: the main screen's Start button, then the intent it sends
 * delivered to LocationService, until the service is in the foreground.
 */
class Tracking {
    val main: ActivityController<MainActivity>
    val service: ServiceController<LocationService>
    val startIntent: Intent

    init {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<Button>(R.id.startButton).performClick()
        // nextStartedService takes the intent off the list of started services, so this yields the
        // one the Start button sent.
        startIntent = waitFor { shadowOf(app).nextStartedService }
        // Robolectric does not run a started service by itself, so the service is built here and
        // given the intent with start id 1.
        service = Robolectric.buildService(LocationService::class.java, startIntent).create().startCommand(0, 1)
        waitUntil { shadowOf(service.get()).lastForegroundNotification != null }
    }

    fun stop(): Intent {
        main.get().findViewById<Button>(R.id.stopButton).performClick()
        val stop = waitFor { shadowOf(app).nextStartedService }
        // The stop intent goes to the same service instance, with start id 2 following the 1 used
        // at start.
        service.withIntent(stop).startCommand(0, 2)
        return stop
    }
}
