/*
 * Checks SettingsActivity as the main screen opens it. The tests cover loading stored values into
 * the form and provider list, rejecting bad input on save while storing trimmed good input, and
 * restarting a running LocationService when the provider changes. Each test saves settings first
 * and opens the screen through the main activity's Settings button. It then waits for the token
 * field to fill, because the form loads asynchronously.
 */
package com.eldaren.ui

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.location.GnssCapabilities
import android.location.LocationManager
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.eldaren.AppTestRunner
import com.eldaren.R
import com.eldaren.app
import com.eldaren.location.LocationProviderType
import com.eldaren.saveSettings
import com.eldaren.services.LocationService
import com.eldaren.services.SettingsService
import com.eldaren.validSettings
import com.eldaren.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class SettingsActivityTest {

    /** The settings screen as the main screen's Settings button opens it. */
    private fun openSettings(): ActivityController<SettingsActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.settingsButton).performClick()
        // The settings activity is built from the intent the main activity started, so it starts
        // the way the Settings button starts it.
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun SettingsActivity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    private fun SettingsActivity.save() = findViewById<Button>(R.id.saveButton).performClick()

    /**
     * Reads what SettingsService has persisted, blocking until the read finishes.
     */
    private fun stored() = runBlocking { SettingsService(app).getSettings() }

    @Test
    fun loadsSavedSettingsAndMarksUnavailableProviders() {
        saveSettings(validSettings(provider = "AOSP").copy(gpsIntervalMs = 15_000, uploadIntervalMs = 120_000, dataRetentionHours = 72))
        val screen = openSettings().get()
        waitUntil { screen.text(R.id.authTokenEditText) == "token-1" }

        // Intervals are stored in milliseconds and shown in seconds: 15000 shows as 15 and 120000
        // as 120.
        assertEquals("15", screen.text(R.id.gpsIntervalEditText))
        assertEquals("120", screen.text(R.id.uploadIntervalEditText))
        // 72 retention hours select index 2 of the spinner.
        assertEquals(2, screen.findViewById<Spinner>(R.id.dataRetentionSpinner).selectedItemPosition)
        val providers = screen.findViewById<Spinner>(R.id.locationProviderSpinner)
        // AOSP maps to index 1 of the three provider rows.
        assertEquals(1, providers.selectedItemPosition)
        val adapter = providers.adapter as ProviderSpinnerAdapter
        // No Play services package is installed here, so the fused row is marked unavailable. No
        // GNSS measurement capability is set either, so row 2 is also disabled, unlike in the
        // provider-change test.
        assertEquals("Fused (Google) (unavailable)", (adapter.getView(0, null, providers) as TextView).text.toString())
        assertEquals("Native GPS \u2014 No Google • Works offline", (adapter.getView(1, null, providers) as TextView).text.toString())
        assertEquals(listOf(false, true, false), (0..2).map { adapter.isEnabled(it) })
        assertEquals(LocationProviderType.AOSP.description, screen.text(R.id.providerDescriptionText))
    }

    @Test
    fun saveRejectsInvalidInputAndStoresTrimmedValidInput() {
        saveSettings(validSettings(provider = "AOSP"))
        val screen = openSettings().get()
        waitUntil { screen.text(R.id.authTokenEditText) == "token-1" }

        screen.type(R.id.authTokenEditText, " ")
        screen.type(R.id.apiUrlEditText, "ftp://feed")
        screen.save()
        // Both errors are listed in one toast, URL first, and nothing is saved: the stored
        // settings are unchanged and the screen stays open.
        assertEquals(
            "Validation errors:\nAPI URL must start with http:// or https://\nAuth token is required",
            ShadowToast.getTextOfLatestToast()
        )
        assertEquals(validSettings(provider = "AOSP"), stored())
        assertFalse(screen.isFinishing)

        screen.type(R.id.apiUrlEditText, "http://127.0.0.1:8080/feed")
        screen.type(R.id.authTokenEditText, "secret ")
        screen.type(R.id.licensePlateEditText, " XY-9 ")
        screen.type(R.id.gpsIntervalEditText, "5")
        screen.save()
        // Saving finishes the screen asynchronously, so the stored values are only checked once it
        // is finishing.
        waitUntil { screen.isFinishing }
        assertEquals(
            validSettings(provider = "AOSP", apiUrl = "http://127.0.0.1:8080/feed")
                .copy(authToken = "secret", licensePlate = "XY-9", gpsIntervalMs = 5_000),
            stored()
        )
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun changedProviderRestartsRunningTrackingAndBackCloses() {
        saveSettings(validSettings(provider = "AOSP"))
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Reporting GNSS measurements enables the raw-GNSS row at index 2.
        shadowOf(locationManager).setGnssCapabilities(GnssCapabilities.Builder().setHasMeasurements(true).build())
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Listing LocationService as running is what makes the save restart tracking.
        shadowOf(activityManager).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, LocationService::class.java)
        }))
        val screen = openSettings().get()
        waitUntil { screen.text(R.id.authTokenEditText) == "token-1" }

        screen.findViewById<Spinner>(R.id.locationProviderSpinner).setSelection(2)
        screen.save()
        waitUntil { screen.isFinishing }
        assertEquals("GNSS_RAW", stored().locationProvider)
        // The stop intent comes before the start intent, so tracking is restarted, not just
        // started.
        assertEquals(LocationService.ACTION_STOP_TRACKING, shadowOf(app).nextStartedService.action)
        assertEquals(LocationService.ACTION_START_TRACKING, shadowOf(app).nextStartedService.action)

        val again = openSettings().get()
        again.findViewById<Button>(R.id.backButton).performClick()
        assertTrue(again.isFinishing)
    }
}
