/*
 * Stores tracker settings in a Preferences DataStore and exposes them as a flow of
 * TrackerSettings, with a default filled in for each absent key. Writes go through updateSettings,
 * which runs validateSettings first and stores nothing if any rule fails; string fields are
 * trimmed only when saved. A tracking flag sits under its own key outside TrackerSettings, written
 * by setTrackingState and read by getTrackingState. Storage exceptions in updateSettings and the
 * tracking-flag methods are caught, printed and turned into false or ignored, while getSettings
 * lets them propagate.
 */
package com.eldaren.services

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.eldaren.models.TrackerSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Preferences DataStore holding the tracker settings.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "tracker_settings")

class SettingsService(private val context: Context) {
    
    companion object {
        private const val DEFAULT_API_URL = "https://test.api.tracker.example/feed"
        private const val DEFAULT_GPS_INTERVAL_MS = 10000L // 10 seconds
        private const val DEFAULT_UPLOAD_INTERVAL_MS = 60000L // 1 minute
        private const val DEFAULT_DATA_RETENTION_HOURS = 48L // 2 days
        private const val DEFAULT_LOCATION_PROVIDER = "FUSED"

        private object PreferenceKeys {
            val API_URL = stringPreferencesKey("api_url")
            val AUTH_TOKEN = stringPreferencesKey("auth_token")
            val LICENSE_PLATE = stringPreferencesKey("license_plate")
            val GPS_INTERVAL_MS = longPreferencesKey("gps_interval_ms")
            val UPLOAD_INTERVAL_MS = longPreferencesKey("upload_interval_ms")
            val DATA_RETENTION_HOURS = longPreferencesKey("data_retention_hours")
            val IS_TRACKING = booleanPreferencesKey("is_tracking")
            val LOCATION_PROVIDER = stringPreferencesKey("location_provider")
        }
    }

    // Each DataStore emission maps to a new TrackerSettings. An empty store gives an empty token
    // and license plate, so the defaults alone fail validateSettings until the user saves real
    // values.
    val settingsFlow: Flow<TrackerSettings> = context.settingsDataStore.data.map { preferences ->
        TrackerSettings(
            apiUrl = preferences[PreferenceKeys.API_URL] ?: DEFAULT_API_URL,
            authToken = preferences[PreferenceKeys.AUTH_TOKEN] ?: "",
            licensePlate = preferences[PreferenceKeys.LICENSE_PLATE] ?: "",
            gpsIntervalMs = preferences[PreferenceKeys.GPS_INTERVAL_MS] ?: DEFAULT_GPS_INTERVAL_MS,
            uploadIntervalMs = preferences[PreferenceKeys.UPLOAD_INTERVAL_MS] ?: DEFAULT_UPLOAD_INTERVAL_MS,
            dataRetentionHours = preferences[PreferenceKeys.DATA_RETENTION_HOURS] ?: DEFAULT_DATA_RETENTION_HOURS,
            locationProvider = preferences[PreferenceKeys.LOCATION_PROVIDER] ?: DEFAULT_LOCATION_PROVIDER
        )
    }

    suspend fun getSettings(): TrackerSettings {
        // first() takes the current snapshot and stops collecting; unlike getTrackingState, read
        // errors are not caught here.
        return settingsFlow.first()
    }

    suspend fun updateSettings(settings: TrackerSettings): Boolean {
        return try {
            // Validate settings before saving
            val validation = validateSettings(settings)
            // Returning before the edit leaves every stored key unchanged when any rule fails;
            // callers who need the reasons must call validateSettings themselves.
            if (!validation.isValid) {
                return false
            }

            // All seven keys are written in one edit transaction, so readers see either the whole
            // old set or the whole new one; IS_TRACKING is not touched here.
            context.settingsDataStore.edit { preferences ->
                preferences[PreferenceKeys.API_URL] = settings.apiUrl.trim()
                preferences[PreferenceKeys.AUTH_TOKEN] = settings.authToken.trim()
                preferences[PreferenceKeys.LICENSE_PLATE] = settings.licensePlate.trim()
                preferences[PreferenceKeys.GPS_INTERVAL_MS] = settings.gpsIntervalMs
                preferences[PreferenceKeys.UPLOAD_INTERVAL_MS] = settings.uploadIntervalMs
                preferences[PreferenceKeys.DATA_RETENTION_HOURS] = settings.dataRetentionHours
                preferences[PreferenceKeys.LOCATION_PROVIDER] = settings.locationProvider
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun validateSettings(settings: TrackerSettings): ValidationResult {
        // Every failing rule adds its own message instead of stopping at the first, so one call
        // can return several errors.
        val errors = mutableListOf<String>()

        // Validate API URL
        if (settings.apiUrl.isBlank()) {
            errors.add("API URL is required")
        } else if (!settings.apiUrl.startsWith("http://") && !settings.apiUrl.startsWith("https://")) {
            errors.add("API URL must start with http:// or https://")
        }

        // Validate auth token
        if (settings.authToken.isBlank()) {
            errors.add("Auth token is required")
        }

        // Validate license plate
        if (settings.licensePlate.isBlank()) {
            errors.add("License plate is required")
        }

        // Validate GPS interval (must be positive)
        if (settings.gpsIntervalMs <= 0) {
            errors.add("GPS interval must be greater than 0")
        }

        // Validate upload interval (must be positive)
        if (settings.uploadIntervalMs <= 0) {
            errors.add("Upload interval must be greater than 0")
        }

        // Validate data retention (minimum 24 hours)
        if (settings.dataRetentionHours < 24) {
            errors.add("Data retention must be at least 24 hours")
        } else if (settings.dataRetentionHours > 24 * 30) {
            // 30 days
            errors.add("Data retention cannot exceed 30 days (720 hours)")
        }

        return ValidationResult(
            isValid = errors.isEmpty(),
            errors = errors
        )
    }

    // Failures are only printed, so a caller cannot tell whether the flag was saved.
    suspend fun setTrackingState(isTracking: Boolean) {
        try {
            context.settingsDataStore.edit { preferences ->
                preferences[PreferenceKeys.IS_TRACKING] = isTracking
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun getTrackingState(): Boolean {
        return try {
            // A key that was never written reads as false, the same value a read error returns.
            context.settingsDataStore.data.map { preferences ->
                preferences[PreferenceKeys.IS_TRACKING] ?: false
            }.first()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // When built by validateSettings, isValid is true exactly when errors is empty.
    data class ValidationResult(
        val isValid: Boolean,
        val errors: List<String> = emptyList()
    )
}
