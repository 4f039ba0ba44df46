package com.eldaren.services

import android.app.ActivityManager
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.util.Log

/**
 * JobService that periodically checks if LocationService is running
 * and restarts it if needed.
 */
class LocationServiceJobService : JobService() {

    companion object {
        private const val TAG = "LocationServiceJobService"
        /**
         * KeepAliveJobScheduler schedules and cancels the job under this ID.
         */
        const val JOB_ID = 1001
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        Log.d(TAG, "Job started - checking if LocationService is running...")
        
        if (!isLocationServiceRunning()) {
            Log.d(TAG, "LocationService not running, attempting restart...")
            val startIntent = Intent(this, LocationService::class.java).apply {
                action = "com.eldaren.START_TRACKING"
            }
            try {
                // A plain startService throws from the background on Android 8 and later;
                // LocationService enters the foreground once it has loaded the settings.
                startForegroundService(startIntent)
                Log.d(TAG, "LocationService restart requested")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to restart LocationService", e)
                // Passing true asks the scheduler to retry this run with backoff.
                jobFinished(params, true) // Reschedule job if failed
                return true
            }
        } else {
            Log.d(TAG, "LocationService is running, no action needed")
        }

        // Job complete, no need to reschedule (it's periodic)
        jobFinished(params, false)
        // False tells the system no work continues after this method returns.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        Log.d(TAG, "Job stopped")
        // The next periodic run still happens.
        return false // Don't reschedule
    }

    @Suppress("DEPRECATION")
    private fun isLocationServiceRunning(): Boolean {
        val manager = getSystemService(ActivityManager::class.java)
        // Since Android 8 this lists only the caller's own services, which is enough because
        // LocationService belongs to this app.
        return manager.getRunningServices(Int.MAX_VALUE).any {
            it.service.className == LocationService::class.java.name
        }
    }
}
