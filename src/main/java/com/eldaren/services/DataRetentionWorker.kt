/*
 * Runs on WorkManager's schedule to load the current settings, run
 * DataRetentionService.performCleanup, and translate the outcome into a WorkManager result. A
 * reported failure or a thrown exception both request a retry.
 */
package com.eldaren.services

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * WorkManager worker for periodic data retention cleanup
 */
class DataRetentionWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    
    override suspend fun doWork(): Result {
        return try {
            val retentionService = DataRetentionService(applicationContext)
            val settingsService = SettingsService(applicationContext)
            val settings = settingsService.getSettings()
            
            val cleanupResult = retentionService.performCleanup(settings)
            
            if (cleanupResult.success) {
                Log.d("DataRetentionWorker", "Cleanup successful. Deleted ${cleanupResult.deletedCount} coordinates.")
                Result.success()
            } else {
                Log.e("DataRetentionWorker", "Cleanup failed: ${cleanupResult.errorMessage}")
                // Retry asks WorkManager to rerun this attempt with backoff instead of waiting for
                // the next hourly period.
                Result.retry()
            }
        } catch (e: Exception) {
            // This catch covers errors raised outside performCleanup, such as while constructing
            // services or reading settings.
            Log.e("DataRetentionWorker", "Exception during cleanup", e)
            Result.retry()
        }
    }
}
