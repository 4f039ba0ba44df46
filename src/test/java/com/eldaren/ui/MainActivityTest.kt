/*
 * Drives MainActivity under Robolectric. The first test checks the initial texts, the location
 * permission request and the retention work, then adds a stored fix and advances the main looper
 * so the once-a-second refresh picks it up. The second test follows the battery button through the
 * resolvable request intent, the fallback to general Settings and the exempt state.
 */
package com.eldaren.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import com.eldaren.AppTestRunner
import com.eldaren.R
import com.eldaren.models.Coordinate
import com.eldaren.services.StorageService
import com.eldaren.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(AppTestRunner::class)
class MainActivityTest {

    @Test
    fun mainScreenShowsVersionOfflineAndStatsAndRefreshesEverySecond() {
        // setup() runs create, start, post-create, resume and visible, so the screen is live
        // before any view is read.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val stats = activity.findViewById<TextView>(R.id.statsTextView)

        assertEquals("v1.1.0", activity.findViewById<TextView>(R.id.versionTextView).text.toString())
        assertEquals("Offline", activity.findViewById<TextView>(R.id.statusTextView).text.toString())
        // The stats text fills in after the activity starts, so the test waits for it before
        // comparing the full string.
        waitUntil { stats.text.startsWith("Provider: Fused (Google)") }
        assertEquals(
            "Provider: Fused (Google)\nStatus: —\nCoordinates: 0\nUploads: 0\nLast upload: Never",
            stats.text.toString()
        )
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)))

        // Exactly one unique work entry under this name shows that the activity scheduled
        // retention once.
        val work = WorkManager.getInstance(activity)
            .getWorkInfosForUniqueWork("gps_tracker_data_retention").get()
        assertEquals(1, work.size)

        val context = RuntimeEnvironment.getApplication()
        runBlocking {
            StorageService.getInstance(context)
                .addCoordinate(Coordinate(1.0, 2.0, 0.0, 5f, 0f, 0f, System.currentTimeMillis()))
        }
        // Advancing the main looper by one second runs the periodic refresh that rereads the
        // counts.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        waitUntil { stats.text.contains("Coordinates: 1") }
    }

    @Test
    fun batteryButtonAsksForTheExemptionElseOpensSettingsAndShowsWhenExempt() {
        val request = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:com.eldaren"))
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Registering a resolver for the request intent makes the first click take the direct
        // request path.
        packages.addResolveInfoForIntent(request, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Request" }
        })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.batteryOptimizationButton)

        button.performClick()
        assertEquals(request.action to request.data, shadowOf(activity).nextStartedActivity.let { it.action to it.data })
        assertEquals(activity.getString(R.string.battery_optimization_request), ShadowToast.getTextOfLatestToast())

        // Once nothing resolves the request, a click opens general Settings and shows the
        // instructions toast instead.
        packages.removeResolveInfosForIntent(request, "com.android.settings")
        button.performClick()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(activity.getString(R.string.battery_settings_instructions), ShadowToast.getTextOfLatestToast())

        val power = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(power).setIgnoringBatteryOptimizations("com.eldaren", true)
        // The exemption only shows after the next refresh, so the looper is advanced one second
        // before the button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("✓ Battery Optimization Exempted", button.text.toString())
        assertFalse(button.isEnabled)
    }
}
