/*
 * Drives the tracking screen. Its buttons start and stop LocationService through action intents,
 * open settings, or ask for a battery-optimization exemption. Three local broadcast receivers copy
 * upload results, accuracy and GNSS status into the activity's fields. updateUI turns those
 * fields, plus the stored queue and upload counts, into the status label and stats text. It runs
 * after each broadcast, after start and stop, on resume, and once per second from a loop started
 * at the end of onCreate. isTracking is read from the running-service list at creation and on
 * resume, so the screen follows a service that outlived the activity.
 */
package com.eldaren.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.eldaren.R
import com.eldaren.location.LocationProviderType
import com.eldaren.services.DataRetentionService
import com.eldaren.services.LocationService
import com.eldaren.services.SettingsService
import com.eldaren.services.StorageService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    
    private lateinit var settingsService: SettingsService
    private lateinit var storageService: StorageService
    
    private lateinit var statusTextView: TextView
    private lateinit var statsTextView: TextView
    private lateinit var versionTextView: TextView
    private lateinit var startButton: Button
    private lateinit var stopButton: Button
    private lateinit var settingsButton: Button
    private lateinit var batteryOptimizationButton: Button
    
    /**
     * Set from the running-service list in onCreate and onResume and flipped by startTracking and
     * stopTracking. It gates every branch of the stats status line and enables exactly one of the
     * start and stop buttons.
     */
    private var isTracking = false
    /**
     * Null means no upload result since a new session started, which getOnlineStatus shows as
     * Starting...; true or false picks Online or Error.
     */
    private var lastUploadSuccess: Boolean? = null
    private var lastUploadTime: Long? = null
    /**
     * Queue size read from storage inside each updateUI coroutine just before it is printed.
     */
    private var coordinatesCount = 0
    
    /**
     * Filled by the location receiver. A missing extra arrives as 0, and null or a value of 0 or
     * below makes updateUI fall back to the GNSS state texts.
     */
    private var lastAccuracy: Float? = null
    private var satellitesVisible = 0
    private var satellitesUsed = 0
    private var signalStrength = 0f
    /**
     * Overwritten only when a location broadcast carries satellite_count, so an older count
     * survives updates that omit it. It is shown only when the GNSS used count is zero.
     */
    private var lastSatelliteCount: Int? = null
    /**
     * Compared against SEARCHING, ACQUIRING and LOCKED in updateUI when no usable accuracy is
     * known; any other value, including null, ends as Waiting for GPS...
     */
    private var gnssState: String? = null
    
    private lateinit var uploadResultReceiver: android.content.BroadcastReceiver
    private lateinit var locationUpdateReceiver: android.content.BroadcastReceiver
    private lateinit var gnssStatusReceiver: android.content.BroadcastReceiver
    
    companion object {
        private const val PERMISSION_REQUEST_CODE = 100
        /**
         * Pause in milliseconds between updateUI calls in the status loop.
         */
        private const val UPDATE_INTERVAL = 1000L // 1 second
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        // Initialize services
        settingsService = SettingsService(this)
        // Obtained through getInstance, whereas SettingsService is constructed here for this
        // activity.
        storageService = StorageService.getInstance(this)
        
        // Schedule periodic data cleanup
        DataRetentionService.scheduleCleanup(this)
        
        // Initialize views
        statusTextView = findViewById(R.id.statusTextView)
        statsTextView = findViewById(R.id.statsTextView)
        versionTextView = findViewById(R.id.versionTextView)
        startButton = findViewById(R.id.startButton)
        stopButton = findViewById(R.id.stopButton)
        settingsButton = findViewById(R.id.settingsButton)
        batteryOptimizationButton = findViewById(R.id.batteryOptimizationButton)
        
        // Set version from package info
        try {
            // Flag 0 asks for no extra package details; any lookup failure drops to the fixed text
            // in the catch block.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            versionTextView.text = "v${packageInfo.versionName}"
        } catch (e: Exception) {
            // Fallback if package info is not available
            versionTextView.text = "v1.1.0"
        }
        
        // Button listeners
        startButton.setOnClickListener {
            startTracking()
        }
        
        stopButton.setOnClickListener {
            stopTracking()
        }
        
        settingsButton.setOnClickListener {
            openSettings()
        }
        
        batteryOptimizationButton.setOnClickListener {
            requestBatteryOptimizationExemption()
        }
        
        // Check permissions
        checkPermissions()
        
        // Check if tracking was already active
        isTracking = isServiceRunning(LocationService::class.java)
        
        // Register broadcast receiver for upload results
        uploadResultReceiver = object : android.content.BroadcastReceiver() {
            // LocalBroadcastManager delivers on the main thread, so these receivers can write
            // fields and call updateUI directly. The action check ignores any other intent.
            override fun onReceive(context: android.content.Context?, intent: android.content.Intent?) {
                if (intent?.action == "com.eldaren.UPLOAD_RESULT") {
                    val success = intent.getBooleanExtra("upload_success", false)
                    // A missing time extra reads as 0L and is stored as is, so formatTimeSince
                    // measures from that value.
                    val timestamp = intent.getLongExtra("upload_time", 0L)
                    // Both are reset when a new session starts.
                    lastUploadSuccess = success
                    lastUploadTime = timestamp
                    updateUI()
                }
            }
        }
        
        // Register broadcast receiver for location updates (accuracy + satellites)
        locationUpdateReceiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context?, intent: android.content.Intent?) {
                if (intent?.action == "com.eldaren.LOCATION_UPDATE") {
                    lastAccuracy = intent.getFloatExtra("accuracy", 0f)
                    if (intent.hasExtra("satellite_count")) {
                        lastSatelliteCount = intent.getIntExtra("satellite_count", 0)
                    }
                    updateUI()
                }
            }
        }
        
        // Register broadcast receiver for GNSS status
        gnssStatusReceiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context?, intent: android.content.Intent?) {
                if (intent?.action == "com.eldaren.GNSS_STATUS") {
                    // Missing extras read as 0, 0f or null, which updateUI treats as no GNSS data.
                    satellitesVisible = intent.getIntExtra("satellites_visible", 0)
                    satellitesUsed = intent.getIntExtra("satellites_used", 0)
                    signalStrength = intent.getFloatExtra("signal_strength", 0f)
                    gnssState = intent.getStringExtra("gnss_state")
                    updateUI()
                }
            }
        }
        
        // Each receiver gets a filter for its single action; all three are unregistered in
        // onDestroy.
        val uploadFilter = android.content.IntentFilter("com.eldaren.UPLOAD_RESULT")
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadResultReceiver, uploadFilter)
        
        val locationFilter = android.content.IntentFilter("com.eldaren.LOCATION_UPDATE")
        LocalBroadcastManager.getInstance(this).registerReceiver(locationUpdateReceiver, locationFilter)
        
        val gnssFilter = android.content.IntentFilter("com.eldaren.GNSS_STATUS")
        LocalBroadcastManager.getInstance(this).registerReceiver(gnssStatusReceiver, gnssFilter)
        
        // Start status update loop
        startStatusUpdates()
    }
    
    /**
     * Runs the steps in order inside one lifecycleScope coroutine. An invalid configuration
     * returns before any state, log or service is touched.
     */
    private fun startTracking() {
        lifecycleScope.launch {
            // Validate settings first
            val settings = settingsService.getSettings()
            val validation = settingsService.validateSettings(settings)
            
            if (!validation.isValid) {
                Toast.makeText(this@MainActivity, "Please configure settings first", Toast.LENGTH_SHORT).show()
                return@launch
            }
            
            // Clear old upload log when starting new tracking session
            storageService.getUploadLogDao().clearAll()
            // Clearing the log and both upload fields together makes Uploads count from the
            // emptied log. The status reads Starting... until the service broadcasts an upload
            // result.
            lastUploadSuccess = null
            lastUploadTime = null
            
            // Update tracking state
            isTracking = true
            // Stored alongside the local flag, though onResume rebuilds isTracking from the
            // running-service list, not from this stored value.
            settingsService.setTrackingState(true)
            
            // Keep screen on while tracking
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            
            // Start location service
            val intent = Intent(this@MainActivity, LocationService::class.java).apply {
                action = "com.eldaren.START_TRACKING"
            }
            // startService hands the action to the service's onStartCommand; what START_TRACKING
            // does is decided there.
            startService(intent)
            
            updateUI()
            Toast.makeText(this@MainActivity, "Tracking started", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Clears every accuracy and GNSS field so the next updateUI shows a dash instead of stale
     * readings. It then sends STOP_TRACKING through startService, leaving shutdown to the service.
     */
    private fun stopTracking() {
        isTracking = false
        
        // Reset location/GNSS status
        lastAccuracy = null
        lastSatelliteCount = null
        gnssState = null
        satellitesVisible = 0
        satellitesUsed = 0
        signalStrength = 0f
        
        // Update tracking state
        lifecycleScope.launch {
            // Launched without waiting, so the window flag, UI and toast below run before the
            // stored state is written.
            settingsService.setTrackingState(false)
        }
        
        // Allow screen to turn off
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        // Stop location service
        val intent = Intent(this, LocationService::class.java).apply {
            action = "com.eldaren.STOP_TRACKING"
        }
        startService(intent)
        
        updateUI()
        Toast.makeText(this, "Tracking stopped", Toast.LENGTH_SHORT).show()
    }
    
    private fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }
    
    /**
     * Tries the direct exemption prompt for this package. If no activity handles it, or starting
     * it throws, it falls back to openBatterySettingsFallback.
     */
    private fun requestBatteryOptimizationExemption() {
        try {
            // Try to open battery optimization settings directly
            val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = android.net.Uri.parse("package:$packageName")
            }
            
            // resolveActivity returns null when no installed activity handles the intent, so
            // startActivity is only reached when a handler exists.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
                Toast.makeText(
                    this,
                    getString(R.string.battery_optimization_request),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                // Fallback: Open battery saver settings
                openBatterySettingsFallback()
            }
        } catch (e: Exception) {
            openBatterySettingsFallback()
        }
    }
    
    /**
     * Tries battery saver settings, then general settings, and shows the instruction toast after
     * either. Only a thrown exception leads to the fixed hint text.
     */
    private fun openBatterySettingsFallback() {
        try {
            val intent = Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS)
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                // Last resort: Open general settings
                val fallbackIntent = Intent(android.provider.Settings.ACTION_SETTINGS)
                startActivity(fallbackIntent)
            }
            Toast.makeText(
                this,
                getString(R.string.battery_settings_instructions),
                Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "Could not open battery settings. Please go to Settings → Battery → Exemptions",
                Toast.LENGTH_LONG
            ).show()
        }
    }
    
    /**
     * Sets the status label and button states at once. It reads storage and settings inside a
     * launched coroutine, so the stats text is written only when that coroutine reaches its last
     * step.
     */
    private fun updateUI() {
        // Update status
        val status = getOnlineStatus()
        statusTextView.text = status.text
        statusTextView.setTextColor(status.color)
        
        // Get coordinates count and update stats asynchronously
        lifecycleScope.launch {
            coordinatesCount = storageService.getQueueSize()
            
            // Update statistics
            val successfulUploads = storageService.getUploadLogDao().getSuccessfulUploadCount()
            val settings = settingsService.getSettings()
            val providerType = LocationProviderType.fromString(settings.locationProvider)
            
            // Chosen when a positive accuracy exists. With accuracy 4.27, 7 used of 12 visible
            // satellites and signal 31.6, this builds ±4.3m (7/12 sats 32dB). String.format uses
            // the default locale, so the decimal mark may be a comma.
            val accuracyText = if (isTracking && lastAccuracy != null && lastAccuracy!! > 0) {
                val accuracyValue = String.format("%.1f", lastAccuracy)
                
                // Determine satellite info to show
                val satInfo = if (satellitesUsed > 0 && satellitesVisible > 0) {
                    // Show used/visible for current GNSS data
                    "$satellitesUsed/$satellitesVisible sats"
                } else if (satellitesUsed > 0) {
                    // Just used satellites
                    "$satellitesUsed sats"
                } else if (lastSatelliteCount != null && lastSatelliteCount!! > 0) {
                    // Fallback to satellite count from location
                    "$lastSatelliteCount sats"
                } else {
                    // No satellite info yet
                    ""
                }
                
                // The signal is appended only inside the satellite parentheses, so with no
                // satellite info a positive signal is not shown.
                val signalInfo = if (signalStrength > 0) {
                    val signalValue = String.format("%.0f", signalStrength)
                    " ${signalValue}dB"
                } else {
                    ""
                }
                
                "±${accuracyValue}m" + if (satInfo.isNotEmpty()) " ($satInfo$signalInfo)" else ""
            } else if (isTracking && gnssState == "SEARCHING") {
                "Searching for satellites..."
            } else if (isTracking && gnssState == "ACQUIRING") {
                // With no visible satellites only the signal follows: signal 18.2 gives Acquiring:
                // (18 dB), with a double space.
                val satInfo = if (satellitesVisible > 0) "$satellitesUsed/$satellitesVisible sats" else ""
                val signalInfo = if (signalStrength > 0) {
                    val signalValue = String.format("%.0f", signalStrength)
                    " ($signalValue dB)"
                } else ""
                "Acquiring: $satInfo$signalInfo"
            } else if (isTracking && gnssState == "LOCKED") {
                "Locked, waiting for data..."
            } else if (isTracking) {
                "Waiting for GPS..."
            } else {
                "—"
            }
            
            // trimIndent strips the shared leading whitespace, leaving five left-aligned lines.
            val statsText = """
                Provider: ${providerType.displayName}
                Status: $accuracyText
                Coordinates: $coordinatesCount
                Uploads: $successfulUploads
                Last upload: ${formatTimeSince(lastUploadTime)}
            """.trimIndent()
            
            statsTextView.text = statsText
        }
        
        // Update battery optimization button
        updateBatteryOptimizationButtonUI()
        
        // Update button states
        startButton.isEnabled = !isTracking
        // Because both come from one flag, exactly one of the two buttons is enabled at any time.
        stopButton.isEnabled = isTracking
    }
    
    /**
     * Re-evaluated on every updateUI, and onResume calls updateUI. Returning from system settings
     * therefore shows a newly granted exemption straight away.
     */
    private fun updateBatteryOptimizationButtonUI() {
        val isExempted = isBatteryOptimizationExempted()
        if (isExempted) {
            batteryOptimizationButton.text = "✓ Battery Optimization Exempted"
            batteryOptimizationButton.isEnabled = false
            batteryOptimizationButton.alpha = 0.6f
        } else {
            batteryOptimizationButton.text = "Battery Optimization (Optional)"
            batteryOptimizationButton.isEnabled = true
            batteryOptimizationButton.alpha = 1.0f
        }
    }
    
    private fun isBatteryOptimizationExempted(): Boolean {
        // PowerManager.isIgnoringBatteryOptimizations exists from API 23 (M); below that the
        // button is shown as already exempted and disabled.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val powerManager = getSystemService(android.content.Context.POWER_SERVICE) as android.os.PowerManager
            powerManager.isIgnoringBatteryOptimizations(packageName)
        } else {
            true // Not applicable on older versions
        }
    }
    
    /**
     * Label text paired with its color as an ARGB int from Color.parseColor.
     */
    data class StatusInfo(val text: String, val color: Int)
    
    private fun getOnlineStatus(): StatusInfo {
        /**
         * Branch order matters: the tracking check comes first, so a kept upload result is never
         * shown while stopped.
         */
        return when {
            !isTracking -> StatusInfo("Offline", Color.parseColor("#999999")) // Grey
            lastUploadSuccess == null -> StatusInfo("Starting...", Color.parseColor("#FF9800")) // Orange
            lastUploadSuccess == true -> StatusInfo("Online", Color.parseColor("#4CAF50")) // Green
            else -> StatusInfo("Error", Color.parseColor("#F44336")) // Red
        }
    }
    
    private fun formatTimeSince(timestamp: Long?): String {
        if (timestamp == null) return "Never"
        
        // Integer division truncates at each step. An upload 7,500,000 ms ago gives 7500 s, which
        // falls in the hour branch as 7500 / 3600 = 2h ago.
        val seconds = (System.currentTimeMillis() - timestamp) / 1000
        
        return when {
            seconds < 60 -> "${seconds}s ago"
            seconds < 3600 -> "${seconds / 60}m ago"
            seconds < 86400 -> "${seconds / 3600}h ago"
            else -> "${seconds / 86400}d ago"
        }
    }
    
    /**
     * Loops until lifecycleScope is cancelled on destroy, so updates continue while the activity
     * is in the background.
     */
    private fun startStatusUpdates() {
        lifecycleScope.launch {
            while (true) {
                updateUI()
                delay(UPDATE_INTERVAL)
            }
        }
    }
    
    /**
     * Builds the permission list and asks only for those not yet granted. The answer arrives in
     * onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
     */
    private fun checkPermissions() {
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.INTERNET
        )
        
        // Only request FOREGROUND_SERVICE on Android 12+ (API 31+)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE)
        }
        
        val missingPermissions = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        
        if (missingPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                missingPermissions.toTypedArray(),
                PERMISSION_REQUEST_CODE
            )
        }
    }
    
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array, as when the request is interrupted, makes all() return true,
            // so no warning appears.
            val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (!allGranted) {
                Toast.makeText(
                    this,
                    "Permissions are required for GPS tracking",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
    
    /**
     * The service may have started or stopped while the activity was away. The flag and the
     * keep-screen-on window flag are therefore rebuilt from the running-service list.
     */
    override fun onResume() {
        super.onResume()
        
        // Sync current tracking state with actual service state
        isTracking = isServiceRunning(LocationService::class.java)
        
        // Update screen keep-on flag based on tracking state
        if (isTracking) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        
        updateUI()
    }
    
    override fun onDestroy() {
        // Each receiver registered in onCreate gets exactly one unregister here.
        super.onDestroy()
        // Unregister broadcast receivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadResultReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationUpdateReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gnssStatusReceiver)
    }
    
    /**
     * Scans the running services and matches by fully qualified class name, returning on the first
     * hit; an empty list gives false.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as android.app.ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
