/*
 * Hands out the two DAOs of the single database built by getInstance, and callers mostly work on
 * those DAOs directly. addCoordinate copies a Coordinate's fields into a new queue row, and
 * getQueueSize counts the rows still waiting.
 */
package com.eldaren.services

import android.content.Context
import androidx.room.Room
import com.eldaren.database.CoordinateDao
import com.eldaren.database.CoordinateEntity
import com.eldaren.database.TrackerDatabase
import com.eldaren.database.UploadLogDao
import com.eldaren.models.Coordinate

/**
 * One Room database per process: the coordinate queue and the upload log.
 */
class StorageService private constructor(context: Context) {

    private val database = Room.databaseBuilder(
        context.applicationContext,
        TrackerDatabase::class.java,
        "gps_tracker.db"
    ).build()

    fun getCoordinateDao(): CoordinateDao = database.coordinateDao()

    fun getUploadLogDao(): UploadLogDao = database.uploadLogDao()

    /**
     * Coordinates not yet uploaded.
     */
    suspend fun getQueueSize(): Int = getCoordinateDao().getUnuploadedCount()

    /**
     * id and uploaded are left at their defaults, so Room assigns the id and every new row starts
     * pending.
     */
    suspend fun addCoordinate(coordinate: Coordinate) {
        getCoordinateDao().insert(
            CoordinateEntity(
                latitude = coordinate.latitude,
                longitude = coordinate.longitude,
                accuracy = coordinate.accuracy,
                speed = coordinate.speed,
                heading = coordinate.heading,
                timestamp = coordinate.timestamp,
                provider = coordinate.provider,
                satelliteCount = coordinate.satelliteCount,
                verticalAccuracy = coordinate.verticalAccuracy
            )
        )
    }

    companion object {
        @Volatile
        private var instance: StorageService? = null

        fun getInstance(context: Context): StorageService {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside the lock keeps two threads that both passed the first
            // check from building two databases.
            return instance ?: synchronized(this) {
                instance ?: StorageService(context).also { instance = it }
            }
        }
    }
}
