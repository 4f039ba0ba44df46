package com.eldaren.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A captured fix waiting in the upload queue; uploaded turns true once the feed has taken it.
 */
@Entity(tableName = "coordinates")
data class CoordinateEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val speed: Float,
    val heading: Float,
    val timestamp: Long,
    val provider: String,
    val satelliteCount: Int? = null,
    val verticalAccuracy: Float? = null,
    val uploaded: Boolean = false
)
