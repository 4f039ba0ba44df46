package com.eldaren.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One upload attempt: status is "SUCCESS" or "FAILED".
 */
@Entity(tableName = "upload_log")
data class UploadLogEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val timestamp: Long,
    val coordinatesSent: Int,
    val status: String,
    val errorMessage: String?,
    val firstCoordinateId: Long,
    val lastCoordinateId: Long
)
