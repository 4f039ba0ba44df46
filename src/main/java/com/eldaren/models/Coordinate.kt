package com.eldaren.models

/**
 * Momentane Standort-Koordinate vom Sensor
 */
data class Coordinate(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val accuracy: Float,
    val speed: Float,
    val heading: Float,
    val timestamp: Long,
    val provider: String = "unknown",
    // Erweiterte GNSS-Daten
    val satelliteCount: Int? = null,
    val verticalAccuracy: Float? = null,
    val speedAccuracy: Float? = null,
    val bearingAccuracy: Float? = null,
    val gnssConstellations: String? = null,
    val pseudorangeRateUncertainty: Double? = null
)
