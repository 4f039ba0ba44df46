/*
 * Room queries that treat the coordinates table as an upload queue. Pending rows (uploaded = 0)
 * are read oldest first, at most limit at a time, then flipped to uploaded by id, counted by state
 * and removed by age.
 */
package com.eldaren.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface CoordinateDao {

    @Insert
    suspend fun insert(coordinate: CoordinateEntity): Long

    @Query("SELECT * FROM coordinates WHERE uploaded = 0 ORDER BY timestamp ASC LIMIT :limit")
    suspend fun getPendingCoordinatesOrderedByTimestamp(limit: Int): List<CoordinateEntity>

    @Query("UPDATE coordinates SET uploaded = 1 WHERE id IN (:ids)")
    suspend fun markCoordinatesAsUploaded(ids: List<Long>)

    @Query("SELECT COUNT(*) FROM coordinates WHERE uploaded = 0")
    suspend fun getUnuploadedCount(): Int

    @Query("SELECT COUNT(*) FROM coordinates WHERE uploaded = 1")
    suspend fun getUploadedCount(): Int

    @Query("SELECT COUNT(*) FROM coordinates")
    suspend fun getTotalCount(): Int

    /**
     * The comparison is strictly less-than, so a row stamped exactly at cutoff survives. Returns
     * how many rows were deleted.
     */
    @Query("DELETE FROM coordinates WHERE timestamp < :cutoff")
    suspend fun deleteOlderThan(cutoff: Long): Int
}
