package com.eldaren.services

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log

/**
 * Schedules a JobScheduler job to keep the location tracking service alive.
 *
 * This provides a backup mechanism to restart the service if it's killed.
 */
class KeepAliveJobScheduler(private val context: Context) {

    companion object {
        private const val TAG = "KeepAliveJobScheduler"
        /**
         * The job service's own ID; cancel and schedule act on whichever job holds this ID.
         */
        private const val JOB_ID = LocationServiceJobService.JOB_ID
        /**
         * The platform raises periodic intervals below its minimum, so runs come less often than
         * this.
         */
        private const val CHECK_INTERVAL_MS = 60_000L
    }

    /**
     * Schedule the periodic keep-alive job.
     */
    fun scheduleKeepAliveJob() {
        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        
        // Cancel any existing job first
        jobScheduler.cancel(JOB_ID)
        
        val componentName = ComponentName(context, LocationServiceJobService::class.java)
        
        // A persisted job needs the boot-completed permission, or schedule throws, which the catch
        // below logs.
        val jobInfo = JobInfo.Builder(JOB_ID, componentName)
            .setPeriodic(CHECK_INTERVAL_MS) // Requested repeat interval
            .setPersisted(true) // Survive device reboots
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE) // Tracking needs no network
            .build()
        
        try {
            // Scheduling with an ID already in use replaces that job.
            val result = jobScheduler.schedule(jobInfo)
            if (result == JobScheduler.RESULT_SUCCESS) {
                Log.d(TAG, "Keep-alive job scheduled successfully (ID: $JOB_ID)")
            } else {
                Log.e(TAG, "Failed to schedule keep-alive job")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception scheduling keep-alive job", e)
        }
    }

    /**
     * Cancel the keep-alive job.
     */
    fun cancelKeepAliveJob() {
        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        jobScheduler.cancel(JOB_ID)
        Log.d(TAG, "Keep-alive job cancelled")
    }
}
