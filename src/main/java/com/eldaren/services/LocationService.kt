package com.eldaren.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.eldaren.R
import com.eldaren.location.GnssStatusInfo
import com.eldaren.location.LocationProvider
import com.eldaren.location.LocationProviderError
import com.eldaren.location.LocationProviderManager
import com.eldaren.location.LocationProviderType
import com.eldaren.location.LocationUpdateCallback
import com.eldaren.models.Coordinate
import com.eldaren.ui.MainActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground service for GPS location tracking.
 * Delegates coordinate capture to the LocationProvider selected in the settings,
 * stores received coordinates and broadcasts updates to the UI.
 */
class LocationService : Service(), LocationUpdateCallback {

    /** The currently active location provider. */
    var currentProvider: LocationProvider? = null

    companion object {
        private const val TAG = "LocationService"
        private const val NOTIFICATION_ID = 42

        /** Broadcast action for location updates (includes satellite count when known). */
        const val ACTION_LOCATION_UPDATE = "com.eldaren.LOCATION_UPDATE"
        const val EXTRA_ACCURACY = "accuracy"
        const val EXTRA_SATELLITE_COUNT = "satellite_count"

        /** Broadcast action for GNSS satellite status updates. */
        const val ACTION_GNSS_STATUS = "com.eldaren.GNSS_STATUS"
        const val EXTRA_SATELLITES_VISIBLE = "satellites_visible"
        const val EXTRA_SATELLITES_USED = "satellites_used"
        const val EXTRA_SIGNAL_STRENGTH = "signal_strength"
        const val EXTRA_GNSS_STATE = "gnss_state"

        /** Broadcast action for upload completion results. */
        const val ACTION_UPLOAD_RESULT = "com.eldaren.UPLOAD_RESULT"
        const val EXTRA_UPLOAD_SUCCESS = "upload_success"
        const val EXTRA_UPLOAD_TIME = "upload_time"

        /** Intent action names. */
        const val ACTION_START_TRACKING = "com.eldaren.START_TRACKING"
        const val ACTION_STOP_TRACKING = "com.eldaren.STOP_TRACKING"

        private const val CHANNEL_ID = "gps_tracker_channel"
    }

    private lateinit var providerManager: LocationProviderManager
    private lateinit var storageService: StorageService
    private lateinit var uploadService: UploadService
    private lateinit var settingsService: SettingsService

    @Volatile
    private var isTracking = false
    private var startJob: Job? = null
    private val serviceScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private var wakeLock: PowerManager.WakeLock? = null
    private var keepAliveScheduler: KeepAliveJobScheduler? = null
    private var uploadAlarmScheduler: UploadAlarmScheduler? = null

    override fun onCreate() {
        super.onCreate()
        providerManager = LocationProviderManager(this)
        storageService = StorageService.getInstance(this)
        uploadService = UploadService()
        settingsService = SettingsService(this)
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand: action=${intent?.action}")
        when (intent?.action) {
            ACTION_START_TRACKING -> {
                Log.d(TAG, "Starting tracking...")
                startTracking()
            }
            ACTION_STOP_TRACKING -> {
                Log.d(TAG, "Stopping tracking...")
                stopTracking()
            }
            else -> {
                Log.d(TAG, "Unknown action: ${intent?.action}")
            }
        }
        // START_STICKY lets the system restart the service with a null intent. A null action falls
        // into the else branch and only logs, so a restart like that does not resume tracking.
        return START_STICKY
    }

    private fun startTracking() {
        // The guard flag is set synchronously, before any coroutine runs. A second start that
        // arrives while settings are still loading is ignored rather than starting a second
        // provider.
        if (isTracking) {
            Log.d(TAG, "Already tracking, skipping start")
            return
        }
        isTracking = true
        Log.d(TAG, "Tracking started")

        // Persist tracking state
        serviceScope.launch {
            try {
                settingsService.setTrackingState(true)
                Log.d(TAG, "Tracking state persisted")
            } catch (e: Exception) {
                Log.e(TAG, "Error persisting tracking state", e)
            }
        }

        // Acquire wake lock to keep CPU awake during tracking
        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            // acquire() is called without a timeout, so the partial wake lock stays held for the
            // whole tracking session until stopTracking or onDestroy releases it.
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "gps-tracker:upload-wakelock"
            ).apply { acquire() }
            Log.d(TAG, "Wake lock acquired")
        } catch (e: Exception) {
            Log.e(TAG, "Error acquiring wake lock", e)
        }

        // Schedule keep-alive job
        try {
            // A new scheduler instance is created on every start. stopTracking nulls it, so stop
            // followed by start never reuses a cancelled instance.
            keepAliveScheduler = KeepAliveJobScheduler(this)
            keepAliveScheduler?.scheduleKeepAliveJob()
            Log.d(TAG, "Keep-alive job scheduled")
        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling keep-alive job", e)
        }

        // Start upload alarm scheduler for periodic uploads
        try {
            uploadAlarmScheduler = UploadAlarmScheduler(this)
            uploadAlarmScheduler?.startAlarmScheduler(this)
            Log.d(TAG, "Upload alarm scheduler started")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting upload alarm scheduler", e)
        }

        // Start periodic coordinate capture at configured interval; a stop cancels it if it has
        // not reached the main thread yet
        startJob = serviceScope.launch {
            try {
                // Get GPS interval from settings
                val settings = settingsService.getSettings()
                val gpsIntervalMs = settings.gpsIntervalMs
                val uploadIntervalMs = settings.uploadIntervalMs
                val selectedProvider = LocationProviderType.fromString(settings.locationProvider)

                Log.d(TAG, "Settings loaded: gpsInterval=${gpsIntervalMs}ms, uploadInterval=${uploadIntervalMs}ms, provider=${selectedProvider.name}")

                // Select the appropriate provider based on user settings
                currentProvider = providerManager.getProvider(selectedProvider)
                Log.d(TAG, "Using location provider: ${currentProvider?.providerName}")

                // Start location updates on the main thread via the provider
                withContext(Dispatchers.Main) {
                    currentProvider?.startUpdates(gpsIntervalMs, this@LocationService)
                    Log.d(TAG, "Location updates requested: interval=${gpsIntervalMs}ms")

                    // Promote to foreground service with persistent notification
                    startForeground(NOTIFICATION_ID, createNotification("Tracking GPS..."))
                    Log.d(TAG, "Foreground service started")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error starting location tracking", e)
            }
        }
    }

    private fun stopTracking() {
        if (!isTracking) {
            Log.d(TAG, "Not tracking, skipping stop")
            return
        }
        isTracking = false
        Log.d(TAG, "Tracking stopped")

        // Persist stopped tracking state
        serviceScope.launch {
            try {
                settingsService.setTrackingState(false)
                Log.d(TAG, "Tracking state persisted as stopped")
            } catch (e: Exception) {
                Log.e(TAG, "Error persisting tracking state", e)
            }
        }

        // Stop location updates from the active provider and remove foreground notification
        try {
            startJob?.cancel()
            // The provider is cleared so the next start selects one again from the current
            // settings.
            currentProvider?.stopUpdates()
            currentProvider = null
            Log.d(TAG, "Location updates removed")
        } catch (e: Exception) {
            Log.e(TAG, "Error removing location updates", e)
        }

        try {
            // STOP_FOREGROUND_REMOVE also removes the persistent notification instead of leaving
            // it detached.
            stopForeground(STOP_FOREGROUND_REMOVE)
            Log.d(TAG, "Foreground service stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping foreground service", e)
        }

        // Stop upload alarm scheduler
        try {
            uploadAlarmScheduler?.stopAlarmScheduler()
            Log.d(TAG, "Upload alarm scheduler stopped")
            uploadAlarmScheduler = null
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping upload alarm scheduler", e)
        }

        // Cancel keep-alive job and release wake lock
        try {
            keepAliveScheduler?.cancelKeepAliveJob()
            Log.d(TAG, "Keep-alive job cancelled")
            keepAliveScheduler = null
        } catch (e: Exception) {
            Log.e(TAG, "Error cancelling keep-alive job", e)
        }

        // Each teardown step has its own try block, so one failure does not leave the remaining
        // resources held.
        try {
            wakeLock?.let {
                // Releasing a wake lock that is not held throws, so release is skipped when
                // acquisition failed or the lock was already released.
                if (it.isHeld) {
                    it.release()
                    Log.d(TAG, "Wake lock released")
                }
            }
            wakeLock = null
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing wake lock", e)
        }

        try {
            // stopSelf comes last, after every resource above has been released.
            stopSelf()
            Log.d(TAG, "Service stopped")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping service", e)
        }
    }

    /**
     * Called on every location update from the active provider.
     * Stores the coordinate and broadcasts the update to the UI.
     */
    override fun onLocationUpdate(coordinate: Coordinate) {
        Log.d(TAG, "Location update: lat=${coordinate.latitude}, lon=${coordinate.longitude}, " +
                "accuracy=${coordinate.accuracy}m, provider=${coordinate.provider}, sats=${coordinate.satelliteCount}")

        // Save to database
        serviceScope.launch {
            try {
                storageService.addCoordinate(coordinate)
                Log.d(TAG, "Coordinate saved to database")
                // Refresh the persistent notification, unless tracking stopped meanwhile
                if (isTracking) updateNotification()
            } catch (e: Exception) {
                Log.e(TAG, "Error saving coordinate to database", e)
            }
        }

        // Broadcast to UI
        broadcastLocationUpdate(coordinate.accuracy, coordinate.satelliteCount)
    }

    private fun broadcastLocationUpdate(accuracy: Float, satelliteCount: Int?) {
        val intent = Intent(ACTION_LOCATION_UPDATE).apply {
            putExtra(EXTRA_ACCURACY, accuracy)
            // The extra is left out entirely when the count is unknown. Receivers must check
            // hasExtra or supply a default instead of reading 0 as the count.
            if (satelliteCount != null) {
                putExtra(EXTRA_SATELLITE_COUNT, satelliteCount)
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Called when the location provider status changes.
     * Logs the status change for debugging.
     */
    override fun onProviderStatusChanged(enabled: Boolean) {
        Log.d(TAG, "Location provider status changed: enabled=$enabled")
    }

    /**
     * Called when the provider or permission handling reports an error.
     *
     * @param error The type of error that occurred.
     */
    override fun onError(error: LocationProviderError) {
        Log.e(TAG, "Location provider error: $error")
        when (error) {
            LocationProviderError.PERMISSION_DENIED -> {
                Log.e(TAG, "Location permission denied - cannot track")
            }
            LocationProviderError.PROVIDER_DISABLED -> {
                Log.e(TAG, "Location provider disabled")
            }
            LocationProviderError.HARDWARE_UNAVAILABLE -> {
                Log.e(TAG, "Location hardware unavailable")
            }
            LocationProviderError.UNKNOWN -> {
                Log.e(TAG, "Unknown location error")
            }
            else -> Unit
        }
    }

    /**
     * Called when GNSS satellite status changes.
     * Broadcasts the GNSS status to the UI via LocalBroadcastManager.
     *
     * @param status The current GNSS satellite status information.
     */
    override fun onGnssStatus(status: GnssStatusInfo) {
        Log.d(TAG, "GNSS status: visible=${status.satellitesVisible}, used=${status.satellitesUsed}, " +
                "signal=${status.avgSignalStrength}, state=${status.state}")
        broadcastGnssStatus(status)
    }

    /**
     * Broadcasts GNSS satellite status to the UI.
     *
     * @param status The GNSS status information to broadcast.
     */
    private fun broadcastGnssStatus(status: GnssStatusInfo) {
        val intent = Intent(ACTION_GNSS_STATUS).apply {
            putExtra(EXTRA_SATELLITES_VISIBLE, status.satellitesVisible)
            putExtra(EXTRA_SATELLITES_USED, status.satellitesUsed)
            putExtra(EXTRA_SIGNAL_STRENGTH, status.avgSignalStrength)
            // The state is sent as its enum name string, so receivers must convert it back by
            // name. Renaming an enum constant changes what they receive.
            putExtra(EXTRA_GNSS_STATE, status.state.name)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Broadcasts upload completion results to the UI.
     *
     * @param success Whether the upload was successful.
     */
    fun broadcastUploadResult(success: Boolean) {
        val intent = Intent(ACTION_UPLOAD_RESULT).apply {
            putExtra(EXTRA_UPLOAD_SUCCESS, success)
            // Wall-clock milliseconds since the epoch, taken when the result is broadcast, not
            // when the upload finished.
            putExtra(EXTRA_UPLOAD_TIME, System.currentTimeMillis())
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Refreshes the persistent notification.
     */
    private fun updateNotification() {
        val text = getString(R.string.notification_active)
        val notification = createNotification(text)
        val notificationManager = getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as android.app.NotificationManager
        // Reusing NOTIFICATION_ID replaces the foreground notification in place rather than
        // posting a second one.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Creates the persistent notification with active tracking status.
     */
    fun createNotification(text: String): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses the same PendingIntent.
        // An explicit mutability flag is required from API 31 on.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification_gps)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
    }

    /**
     * Creates the notification channel for Android 8+ (API 26).
     */
    private fun createNotificationChannel() {
        // Notification channels exist only on API 26 and above. Earlier versions ignore the
        // channel ID passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            val notificationManager = getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Releases the provider and the wake lock when the service is destroyed without a stop action.
     */
    override fun onDestroy() {
        startJob?.cancel()
        currentProvider?.stopUpdates()
        wakeLock?.let { if (it.isHeld) it.release() }
        super.onDestroy()
    }

    /**
     * The service is start-only and returns null, so binding to it is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
