/*
 * Deletes stored coordinates older than a retention window taken from TrackerSettings, reports row
 * counts for diagnostics, and schedules the hourly background job that triggers the deletion. Both
 * suspend methods derive the same cutoff (now minus dataRetentionHours) and reach the coordinate
 * DAO through the StorageService singleton. The companion object registers DataRetentionWorker
 * under one string that serves as both the unique work name and the tag, and that worker calls
 * performCleanup on each run.
 */
package com.eldaren.services

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.eldaren.models.TrackerSettings
import java.util.concurrent.TimeUnit

/**
 * Service for managing data retention and cleanup of old coordinates.
 * Deletes coordinates that are older than the configured retention period.
 */
class DataRetentionService(private val context: Context) {
    
    /**
     * On failure only success and errorMessage are set, so deletedCount and cutoffTimestamp stay 0
     * and errorMessage may still be null if the exception had no message.
     */
    data class CleanupResult(
        val success: Boolean,
        val deletedCount: Int = 0,
        val cutoffTimestamp: Long = 0,
        val errorMessage: String? = null
    )
    
    /**
     * Performs cleanup of old coordinates based on retention settings.
     * Deletes all data older than the configured retention period.
     */
    suspend fun performCleanup(settings: TrackerSettings): CleanupResult {
        return try {
            val storageService = StorageService.getInstance(context)
            val coordinateDao = storageService.getCoordinateDao()
            
            // Calculate cutoff timestamp
            val retentionMs = settings.dataRetentionHours * 60 * 60 * 1000L
            // Example: dataRetentionHours = 24 gives 24 * 60 * 60 * 1000 = 86,400,000 ms, so the
            // cutoff is exactly one day before the current wall-clock time.
            val cutoffTimestamp = System.currentTimeMillis() - retentionMs
            
            // Delete old coordinates
            val deletedCount = coordinateDao.deleteOlderThan(cutoffTimestamp)
            
            CleanupResult(
                success = true,
                deletedCount = deletedCount,
                cutoffTimestamp = cutoffTimestamp
            )
        } catch (e: Exception) {
            // Any exception from the storage lookup or the DAO becomes a failed result, so callers
            // branch on success rather than catching.
            e.printStackTrace()
            CleanupResult(
                success = false,
                errorMessage = e.message
            )
        }
    }
    
    /**
     * Get diagnostic information about data retention
     */
    suspend fun getCleanupDiagnostics(settings: TrackerSettings): CleanupDiagnostics {
        return try {
            val storageService = StorageService.getInstance(context)
            val coordinateDao = storageService.getCoordinateDao()
            
            // Calculate cutoff timestamp
            val retentionMs = settings.dataRetentionHours * 60 * 60 * 1000L
            // The cutoff here uses the same formula as performCleanup but is only reported; this
            // method deletes nothing.
            val cutoffTimestamp = System.currentTimeMillis() - retentionMs
            
            // Get counts
            val totalCount = coordinateDao.getTotalCount()
            val uploadedCount = coordinateDao.getUploadedCount()
            val unuploadedCount = coordinateDao.getUnuploadedCount()
            
            CleanupDiagnostics(
                totalCoordinates = totalCount,
                uploadedCoordinates = uploadedCount,
                unuploadedCoordinates = unuploadedCount,
                retentionHours = settings.dataRetentionHours,
                cutoffTimestamp = cutoffTimestamp
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // Failure is signalled by a non-null-capable error field with zeroed counts, while
            // retentionHours is still echoed from the settings.
            CleanupDiagnostics(
                totalCoordinates = 0,
                uploadedCoordinates = 0,
                unuploadedCoordinates = 0,
                retentionHours = settings.dataRetentionHours,
                cutoffTimestamp = 0,
                error = e.message
            )
        }
    }
    
    data class CleanupDiagnostics(
        val totalCoordinates: Int,
        val uploadedCoordinates: Int,
        val unuploadedCoordinates: Int,
        val retentionHours: Long,
        val cutoffTimestamp: Long = 0,
        val error: String? = null
    )
    
    companion object {
        private const val WORK_TAG = "gps_tracker_data_retention"
        private const val CLEANUP_INTERVAL_HOURS = 1L // Run cleanup every hour
        
        /**
         * Schedule periodic cleanup work
         */
        fun scheduleCleanup(context: Context) {
            val cleanupWork = PeriodicWorkRequestBuilder<DataRetentionWorker>(
                CLEANUP_INTERVAL_HOURS, TimeUnit.HOURS
            )
                .addTag(WORK_TAG)
                .build()
            
            // With KEEP, an already enqueued job under this unique name is left untouched and the
            // new request is dropped, so calling this repeatedly does not reset the hourly
            // schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_TAG,
                ExistingPeriodicWorkPolicy.KEEP,
                cleanupWork
            )
        }
        
        /**
         * Cancel all scheduled cleanup work
         */
        fun cancelCleanup(context: Context) {
            // Because the tag equals the unique work name, this removes the periodic job that
            // scheduleCleanup enqueued.
            WorkManager.getInstance(context).cancelAllWorkByTag(WORK_TAG)
        }
    }
}
