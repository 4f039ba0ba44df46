/*
 * Tracker configuration whose every field has a default, so it can be built with no arguments.
 */
package com.eldaren.models

data class TrackerSettings(
    val apiUrl: String = "https://test.api.tracker-backend.example/feed",
    val authToken: String = "",
    val licensePlate: String = "",
    val gpsIntervalMs: Long = 10000L,  // 10 seconds
    val uploadIntervalMs: Long = 60000L, // 1 minute
    val dataRetentionHours: Long = 48L,
    val locationProvider: String = "FUSED"
)
