/*
 * Checks that SettingsService's validation gives one message per broken rule in a fixed order.
 * Also checks that a fresh install reads the default settings and that invalid settings are
 * refused and not stored.
 */
package com.eldaren.services

import com.eldaren.AppTestRunner
import com.eldaren.app
import com.eldaren.models.TrackerSettings
import com.eldaren.validSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class SettingsServiceTest {

    private val service get() = SettingsService(app)

    private fun errors(settings: TrackerSettings) = service.validateSettings(settings).errors

    @Test
    fun validationNamesEachBrokenRule() {
        assertEquals(emptyList<String>(), errors(validSettings()))
        // Whitespace-only strings such as a space or a tab count as missing, and zero and negative
        // intervals both fail. Retention below 24 hours fails too.
        assertEquals(
            listOf(
                "API URL is required", "Auth token is required", "License plate is required",
                "GPS interval must be greater than 0", "Upload interval must be greater than 0",
                "Data retention must be at least 24 hours"
            ),
            errors(TrackerSettings(apiUrl = " ", authToken = "", licensePlate = "\t", gpsIntervalMs = 0, uploadIntervalMs = -1, dataRetentionHours = 23))
        )
        // The leading space is not trimmed before the scheme check, so this URL fails on its
        // prefix alone.
        assertEquals(listOf("API URL must start with http:// or https://"), errors(validSettings(apiUrl = " https://feed.example")))
        assertEquals(emptyList<String>(), errors(validSettings().copy(dataRetentionHours = 720)))
        // 720 hours is the inclusive upper bound; 721 fails.
        assertEquals(listOf("Data retention cannot exceed 30 days (720 hours)"), errors(validSettings().copy(dataRetentionHours = 721)))
    }

    @Test
    fun freshInstallHasDefaultsAndInvalidSettingsAreNotStored() = runBlocking {
        assertEquals(TrackerSettings(apiUrl = "https://test.api.tracker.example/feed"), service.getSettings())
        assertFalse(service.updateSettings(validSettings().copy(licensePlate = "")))
        assertEquals(TrackerSettings(apiUrl = "https://test.api.tracker.example/feed"), service.getSettings())
    }
}
