/*
 * Room queries over upload_log: insert one attempt, wipe the table, or count the rows whose status
 * matches, SUCCESS unless another status is passed.
 */
package com.eldaren.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface UploadLogDao {

    @Insert
    suspend fun insert(log: UploadLogEntity): Long

    @Query("DELETE FROM upload_log")
    suspend fun clearAll()

    @Query("SELECT COUNT(*) FROM upload_log WHERE status = :status")
    suspend fun getSuccessfulUploadCount(status: String = "SUCCESS"): Int
}
