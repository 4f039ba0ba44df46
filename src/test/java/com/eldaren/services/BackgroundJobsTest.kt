/*
 * Exercises the background parts around tracking. It covers the data-retention work that opening
 * the main screen enqueues and the retention worker's retry on a database error. It also covers
 * the keep-alive job that restarts LocationService only when it is not running, and the boot
 * receiver's settings check.
 */
package com.eldaren.services

import android.app.ActivityManager
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.eldaren.AppTestRunner
import com.eldaren.Tracking
import com.eldaren.app
import com.eldaren.fixAt
import com.eldaren.saveSettings
import com.eldaren.validSettings
import com.eldaren.waitUntil
import com.eldaren.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(AppTestRunner::class)
class BackgroundJobsTest {

    private val storage get() = StorageService.getInstance(app)

    @Test
    fun retentionWorkFromTheMainScreenDeletesOldCoordinates() {
        saveSettings(validSettings().copy(dataRetentionHours = 24))
        val now = System.currentTimeMillis()
        runBlocking {
            // With 24 hours of retention, the fix 25 hours old is past the cutoff and the one 23
            // hours old is not, so one row should remain.
            storage.addCoordinate(fixAt(now - 25 * 3_600_000L))
            storage.addCoordinate(fixAt(now - 23 * 3_600_000L))
        }

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Opening the main screen is what gets the older row deleted; the wait ends when one row
        // is left.
        waitUntil { runBlocking { storage.getCoordinateDao().getTotalCount() } == 1 }

        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("gps_tracker_data_retention").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        val diagnostics = runBlocking { DataRetentionService(app).getCleanupDiagnostics(validSettings().copy(dataRetentionHours = 24)) }
        // The order is total, uploaded, unuploaded; the surviving row was never uploaded.
        assertEquals(listOf(1, 0, 1), listOf(diagnostics.totalCoordinates, diagnostics.uploadedCoordinates, diagnostics.unuploadedCoordinates))
        // The cutoff is now minus 24 hours, and a minute of slack covers the gap between the two
        // clock readings.
        assertEquals((System.currentTimeMillis() - 24 * 3_600_000L).toDouble(), diagnostics.cutoffTimestamp.toDouble(), 60_000.0)
    }

    @Test
    fun failingCleanupAsksForRetry() {
        runBlocking { storage.addCoordinate(fixAt(1)) }
        // Dropping the table underneath Room makes the worker's next query fail.
        SQLiteDatabase.openDatabase(app.getDatabasePath("gps_tracker.db").path, null, SQLiteDatabase.OPEN_READWRITE)
            .use { it.execSQL("DROP TABLE coordinates") }

        val result = runBlocking { TestListenableWorkerBuilder<DataRetentionWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.retry(), result)
    }

    @Test
    fun keepAliveJobRestartsTrackingOnlyWhenTheServiceIsNotRunning() {
        saveSettings(validSettings())
        Tracking()
        // Job 1001 is the keep-alive job that starting tracking schedules.
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(1001)
        val jobService = Robolectric.buildService(LocationServiceJobService::class.java).create().get()
        assertEquals(LocationServiceJobService::class.java.name, job.service.className)

        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The ActivityManager shadow reports LocationService as running, so the job must not start
        // it again.
        shadowOf(activityManager).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, LocationService::class.java)
        }))
        jobService.onStartJob(null)
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(activityManager).setServices(emptyList())
        jobService.onStartJob(null)
        // With no running services reported, the job sends a start intent carrying the
        // start-tracking action.
        val restart = shadowOf(app).nextStartedService
        assertEquals(LocationService::class.java.name, restart.component!!.className)
        assertEquals(LocationService.ACTION_START_TRACKING, restart.action)
    }

    @Test
    fun bootLoadsAndValidatesTheSettings() {
        saveSettings(validSettings())
        ShadowLog.clear()

        // The unrelated broadcast goes out too, yet only two BootReceiver log lines in all may
        // appear, one of them the settings message.
        app.sendBroadcast(Intent("com.eldaren.OTHER"))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

        waitUntil { ShadowLog.getLogsForTag("BootReceiver").any { it.msg == "Settings valid, checking tracking preference..." } }
        assertEquals(2, ShadowLog.getLogsForTag("BootReceiver").size)
    }
}
