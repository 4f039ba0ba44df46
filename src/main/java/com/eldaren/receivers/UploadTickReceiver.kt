/*
 * Receives upload-tick broadcasts, runs one upload of queued coordinates on a background
 * coroutine, and then tries to arm the next alarm so the cycle keeps repeating. It loads settings
 * and skips the upload when the token or plate is empty. Otherwise it calls the upload service
 * under a 30-second limit, logs the queue size before and after, and posts the outcome as a local
 * broadcast. goAsync keeps the broadcast open while the coroutine runs, and finish is called in
 * the finally block so the receiver is released on every path, including errors.
 */
package com.eldaren.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.eldaren.services.SettingsService
import com.eldaren.services.StorageService
import com.eldaren.services.UploadAlarmScheduler
import com.eldaren.services.UploadService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * BroadcastReceiver for upload timer ticks
 * Handles periodic upload attempts and schedules the next alarm
 */
class UploadTickReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "UploadTickReceiver"
        /**
         * The receiver acts only on this exact action string, so the alarm intent must carry it;
         * any other action returns at the top of onReceive.
         */
        const val ACTION_UPLOAD_TICK = "com.eldaren.UPLOAD_TICK"
        /**
         * Upper bound for processQueue: when it elapses, withTimeoutOrNull yields null and the
         * timeout branch runs instead of the result branch.
         */
        private const val UPLOAD_TIMEOUT_MS = 30_000L // 30 seconds max per upload
    }
    
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent also returns here, since the safe call gives null, which differs from the
        // action. This happens before goAsync, so there is nothing to finish.
        if (intent?.action != ACTION_UPLOAD_TICK) {
            return
        }
        
        Log.d(TAG, "Upload tick received at ${System.currentTimeMillis()}")
        
        // Use goAsync() to allow coroutine work while keeping receiver alive
        // This gives us more time to complete the upload before the system kills the receiver
        val pendingResult = goAsync()
        
        // A fresh scope with no job tied to any lifecycle; the coroutine's hold on the broadcast
        // ends only when the finally block calls finish.
        val receiverScope = CoroutineScope(Dispatchers.Default)
        receiverScope.launch {
            try {
                // When context is null the whole block is skipped and no alarm is scheduled; only
                // finish runs.
                context?.let {
                    val settingsService = SettingsService(it)
                    val settings = settingsService.getSettings()
                    
                    // Logs only whether each value is present, never the values themselves.
                    Log.d(TAG, "Settings loaded: authToken=${settings.authToken.isNotEmpty()}, " +
                          "plate=${settings.licensePlate.isNotEmpty()}")
                    
                    // Only attempt upload if token and license plate are configured
                    if (settings.authToken.isNotEmpty() && settings.licensePlate.isNotEmpty()) {
                        Log.d(TAG, "Starting upload process...")
                        
                        val storageService = StorageService.getInstance(it)
                        // Read before the upload so that, compared with the count read after it,
                        // the log shows how the queue changed across the run, for example 120
                        // before and 20 after.
                        val queueSize = storageService.getQueueSize()
                        Log.d(TAG, "Coordinates pending upload: $queueSize")
                        
                        val uploadService = UploadService()
                        
                        // Add timeout to prevent hanging - max 30 seconds per upload
                        val result = withTimeoutOrNull(UPLOAD_TIMEOUT_MS) {
                            uploadService.processQueue(it, settings)
                        }
                        
                        // A null result means the timeout fired. A result with success false still
                        // takes this branch, is logged as a warning and is still broadcast.
                        if (result != null) {
                            Log.d(TAG, "Upload completed: success=${result.success}, " +
                                  "uploaded=${result.uploaded}, statusCode=${result.statusCode}")
                            
                            if (!result.success) {
                                Log.w(TAG, "Upload failed: ${result.errorMessage}")
                            }
                            
                            val remainingQueue = storageService.getQueueSize()
                            Log.d(TAG, "Coordinates remaining: $remainingQueue")
                            
                            // Broadcast result to MainActivity for UI update
                            try {
                                // Listeners get upload_success and a timestamp taken after the
                                // upload returned; a timed-out run sends no broadcast at all.
                                val broadcastIntent = Intent("com.eldaren.UPLOAD_RESULT").apply {
                                    putExtra("upload_success", result.success)
                                    putExtra("upload_time", System.currentTimeMillis())
                                }
                                
                                LocalBroadcastManager.getInstance(it)
                                    .sendBroadcast(broadcastIntent)
                                Log.d(TAG, "Broadcast sent to MainActivity")
                            } catch (e: Exception) {
                                Log.e(TAG, "Failed to broadcast upload result", e)
                            }
                        } else {
                            Log.e(TAG, "Upload timed out after ${UPLOAD_TIMEOUT_MS}ms")
                        }
                        
                        // Always schedule next tick regardless of success/failure
                        val uploadIntervalMs = settings.uploadIntervalMs
                        Log.d(TAG, "Scheduling next alarm in ${uploadIntervalMs}ms")
                        
                        // Wrapped separately so a scheduling failure is logged here and does not
                        // reach the outer catch, which would try to schedule again.
                        try {
                            val alarmScheduler = UploadAlarmScheduler(it)
                            alarmScheduler.scheduleNextAlarm(uploadIntervalMs)
                            Log.d(TAG, "Next alarm scheduled successfully")
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to schedule next alarm", e)
                        }
                    } else {
                        Log.w(TAG, "Settings invalid, skipping upload")
                        
                        // Even if settings are invalid, reschedule alarm to keep trying
                        // This ensures the upload cycle continues once settings are configured
                        try {
                            // Settings are read again here rather than reusing the snapshot that
                            // failed the check.
                            val settingsService = SettingsService(it)
                            val settings = settingsService.getSettings()
                            val uploadIntervalMs = settings.uploadIntervalMs
                            
                            val alarmScheduler = UploadAlarmScheduler(it)
                            alarmScheduler.scheduleNextAlarm(uploadIntervalMs)
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to reschedule alarm due to invalid settings", e)
                        }
                    }
                }
                
            } catch (e: Exception) {
                // Reached by failures in settings loading, storage access or the upload call;
                // scheduling failures inside the inner try blocks are handled there and never
                // arrive here.
                Log.e(TAG, "Unexpected error during upload tick", e)
                
                // Even on unexpected errors, try to reschedule alarm
                try {
                    context?.let {
                        val settingsService = SettingsService(it)
                        val settings = settingsService.getSettings()
                        val uploadIntervalMs = settings.uploadIntervalMs
                        
                        val alarmScheduler = UploadAlarmScheduler(it)
                        alarmScheduler.scheduleNextAlarm(uploadIntervalMs)
                        Log.d(TAG, "Rescheduled alarm after error")
                    }
                } catch (e2: Exception) {
                    Log.e(TAG, "Failed to reschedule alarm after error", e2)
                }
            } finally {
                // Always call pendingResult.finish() to release the receiver
                try {
                    // Runs even when every reschedule attempt failed, so the pending broadcast is
                    // always completed.
                    pendingResult.finish()
                    Log.d(TAG, "Receiver finished at ${System.currentTimeMillis()}")
                } catch (e: Exception) {
                    Log.e(TAG, "Error finishing receiver", e)
                }
            }
        }
    }
}
