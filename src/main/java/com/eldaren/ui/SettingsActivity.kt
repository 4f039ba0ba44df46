/*
 * Shows, edits and saves the tracker settings. onCreate binds the views and builds both spinners,
 * then loads the stored settings in a coroutine to fill the form. Saving reads the form into a
 * TrackerSettings and validates it before anything is stored. If the location provider changed and
 * LocationService is running, saving restarts that service. The provider spinner, loading and
 * saving all index the same allProviders list and share the providerAvailability map, so those
 * positions must stay in step.
 */
package com.eldaren.ui

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.eldaren.R
import com.eldaren.location.LocationProviderManager
import com.eldaren.location.LocationProviderType
import com.eldaren.models.TrackerSettings
import com.eldaren.services.LocationService
import com.eldaren.services.SettingsService
import kotlinx.coroutines.launch

/**
 * Settings activity for managing tracker configuration.
 */
class SettingsActivity : AppCompatActivity() {
    
    /**
     * Reads, validates and stores the settings. The activity never persists anything itself.
     */
    private lateinit var settingsService: SettingsService
    private lateinit var providerManager: LocationProviderManager
    
    // UI Elements
    private lateinit var apiUrlEditText: EditText
    private lateinit var authTokenEditText: EditText
    private lateinit var licensePlateEditText: EditText
    private lateinit var gpsIntervalEditText: EditText
    private lateinit var uploadIntervalEditText: EditText
    private lateinit var dataRetentionSpinner: Spinner
    private lateinit var locationProviderSpinner: Spinner
    private lateinit var providerDescriptionText: TextView
    private lateinit var saveButton: Button
    private lateinit var backButton: Button
    
    /**
     * retentionLabels and retentionValues are parallel arrays: a spinner position picks the label
     * and the hour count at the same index, so spinner position 3 shows "7 days" and saves 168.
     * Both arrays must keep the same length and order.
     */
    private val retentionLabels = arrayOf("24 hours", "48 hours", "72 hours", "7 days", "14 days")
    private val retentionValues = arrayOf(24L, 48L, 72L, 168L, 336L)
    
    /**
     * The order of this list defines the provider spinner positions used by the listener,
     * loadSettings and saveSettings.
     */
    private val allProviders = LocationProviderType.values().toList()
    /**
     * Stays empty until setupProviderSpinner runs. Every lookup compares against true, so a
     * missing key counts as unavailable.
     */
    private var providerAvailability = mapOf<LocationProviderType, Boolean>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        
        settingsService = SettingsService(this)
        providerManager = LocationProviderManager(this)
        
        // Initialize UI elements
        apiUrlEditText = findViewById(R.id.apiUrlEditText)
        authTokenEditText = findViewById(R.id.authTokenEditText)
        licensePlateEditText = findViewById(R.id.licensePlateEditText)
        gpsIntervalEditText = findViewById(R.id.gpsIntervalEditText)
        uploadIntervalEditText = findViewById(R.id.uploadIntervalEditText)
        dataRetentionSpinner = findViewById(R.id.dataRetentionSpinner)
        locationProviderSpinner = findViewById(R.id.locationProviderSpinner)
        providerDescriptionText = findViewById(R.id.providerDescriptionText)
        saveButton = findViewById(R.id.saveButton)
        backButton = findViewById(R.id.backButton)
        
        // Setup spinners
        setupRetentionSpinner()
        // Must run before loadSettings, which reads providerAvailability to choose the initial
        // provider.
        setupProviderSpinner()
        
        // Set up save button
        saveButton.setOnClickListener {
            saveSettings()
        }
        
        // Set up back button
        backButton.setOnClickListener {
            finish()
        }
        
        // Load current settings
        loadSettings()
    }
    
    private fun setupRetentionSpinner() {
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, retentionLabels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        dataRetentionSpinner.adapter = adapter
    }
    
    private fun setupProviderSpinner() {
        // Get availability status for all providers
        providerAvailability = allProviders.associateWith { providerManager.isProviderAvailable(it) }
        
        val adapter = ProviderSpinnerAdapter(this, allProviders, providerAvailability)
        locationProviderSpinner.adapter = adapter
        
        locationProviderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Guards the index into allProviders so a position past the list changes nothing.
                if (position < allProviders.size) {
                    val selectedProvider = allProviders[position]
                    val isAvailable = providerAvailability[selectedProvider] == true
                    
                    // Update description
                    providerDescriptionText.text = if (isAvailable) {
                        selectedProvider.description
                    } else {
                        "${selectedProvider.description}\n\nNot available on this device"
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }
    
    /**
     * Settings store intervals in milliseconds but the fields show whole seconds, using integer
     * division; a stored 15500 ms appears as 15.
     */
    private fun loadSettings() {
        lifecycleScope.launch {
            val settings = settingsService.getSettings()
            
            apiUrlEditText.setText(settings.apiUrl)
            authTokenEditText.setText(settings.authToken)
            licensePlateEditText.setText(settings.licensePlate)
            gpsIntervalEditText.setText((settings.gpsIntervalMs / 1000).toString())
            uploadIntervalEditText.setText((settings.uploadIntervalMs / 1000).toString())
            
            // Set retention spinner
            val index = retentionValues.indexOf(settings.dataRetentionHours)
            if (index >= 0) {
                dataRetentionSpinner.setSelection(index)
            } else {
                // Index 1 of retentionValues is 48 hours, used when the stored value matches no
                // entry.
                dataRetentionSpinner.setSelection(1) // Default to 48 hours
            }
            
            // Set provider spinner
            val providerType = LocationProviderType.fromString(settings.locationProvider)
            val providerIndex = allProviders.indexOf(providerType)
            // The stored provider is shown only if it is known and available. Otherwise the first
            // available one is selected. If no provider is available, the spinner keeps its
            // default position.
            if (providerIndex >= 0 && providerAvailability[providerType] == true) {
                locationProviderSpinner.setSelection(providerIndex)
            } else {
                // Default to first available provider
                val firstAvailable = allProviders.indexOfFirst { providerAvailability[it] == true }
                if (firstAvailable >= 0) {
                    locationProviderSpinner.setSelection(firstAvailable)
                }
            }
        }
    }
    
    /**
     * Empty or non-numeric interval text falls back to 10 s for GPS and 60 s for upload. For
     * example, "abc" for GPS becomes 10, which is stored as 10000 ms.
     */
    private fun saveSettings() {
        val gpsIntervalSeconds = gpsIntervalEditText.text.toString().toLongOrNull() ?: 10L
        val uploadIntervalSeconds = uploadIntervalEditText.text.toString().toLongOrNull() ?: 60L
        val retentionIndex = dataRetentionSpinner.selectedItemPosition
        // A position of -1 (nothing selected) or one past the array falls back to 48 hours.
        val dataRetentionHours = if (retentionIndex >= 0 && retentionIndex < retentionValues.size) {
            retentionValues[retentionIndex]
        } else {
            48L
        }
        
        val providerIndex = locationProviderSpinner.selectedItemPosition
        // Stores the enum name as a string. An unavailable or out-of-range selection is saved as
        // "FUSED" instead.
        val selectedProvider = if (providerIndex >= 0 && providerIndex < allProviders.size) {
            val provider = allProviders[providerIndex]
            // Only use selected provider if it's available
            if (providerAvailability[provider] == true) {
                provider.name
            } else {
                "FUSED" // Fallback to fused if selected is unavailable
            }
        } else {
            "FUSED"
        }
        
        val newSettings = TrackerSettings(
            apiUrl = apiUrlEditText.text.toString(),
            authToken = authTokenEditText.text.toString(),
            licensePlate = licensePlateEditText.text.toString(),
            gpsIntervalMs = gpsIntervalSeconds * 1000,
            uploadIntervalMs = uploadIntervalSeconds * 1000,
            dataRetentionHours = dataRetentionHours,
            locationProvider = selectedProvider
        )
        
        // Validate settings
        val validation = settingsService.validateSettings(newSettings)
        // Validation runs before any coroutine starts. On failure all errors are shown one per
        // line, nothing is saved, and the activity stays open.
        if (!validation.isValid) {
            val errorMessage = "Validation errors:\n" + validation.errors.joinToString("\n")
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
            return
        }
        
        lifecycleScope.launch {
            // The old settings are read before updateSettings so the comparison sees the
            // previously stored provider name, not the new one.
            val oldSettings = settingsService.getSettings()
            val providerChanged = oldSettings.locationProvider != selectedProvider
            
            val success = settingsService.updateSettings(newSettings)
            
            if (success) {
                // If provider changed and service is running, restart it
                if (providerChanged && isLocationServiceRunning()) {
                    restartLocationService()
                    Toast.makeText(this@SettingsActivity, "Settings saved, restarting tracking", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@SettingsActivity, "Settings saved", Toast.LENGTH_SHORT).show()
                }
                // Closes only after a successful save. On failure the form stays filled so the
                // user can retry.
                finish()
            } else {
                Toast.makeText(this@SettingsActivity, "Failed to save settings", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * Check if LocationService is currently running.
     */
    @Suppress("DEPRECATION")
    private fun isLocationServiceRunning(): Boolean {
        // Scans the running services for LocationService by class name. getRunningServices is
        // deprecated, hence the suppression. On newer Android versions it lists only the caller's
        // own services, which covers LocationService here.
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LocationService::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }
    
    /**
     * Restart the location tracking service to apply new provider settings.
     */
    private fun restartLocationService() {
        // Stop the current service
        val stopIntent = Intent(this, LocationService::class.java).apply {
            action = "com.eldaren.STOP_TRACKING"
        }
        startService(stopIntent)
        
        // Start the service again
        val startIntent = Intent(this, LocationService::class.java).apply {
            action = "com.eldaren.START_TRACKING"
        }
        startService(startIntent)
    }
}
