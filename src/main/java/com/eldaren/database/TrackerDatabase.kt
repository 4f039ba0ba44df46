/*
 * Room database holding the coordinate queue and upload log tables at schema version 1, with one
 * DAO getter per table.
 */
package com.eldaren.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [CoordinateEntity::class, UploadLogEntity::class], version = 1, exportSchema = false)
abstract class TrackerDatabase : RoomDatabase() {
    abstract fun coordinateDao(): CoordinateDao
    abstract fun uploadLogDao(): UploadLogDao
}
