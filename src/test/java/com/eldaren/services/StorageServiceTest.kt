/*
 * Runs StorageService and its DAOs against a real Room database. It covers queue order and limits,
 * the uploaded flag, deletion by age, and upload log counts.
 */
package com.eldaren.services

import com.eldaren.AppTestRunner
import com.eldaren.app
import com.eldaren.fixAt
import com.eldaren.database.UploadLogEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class StorageServiceTest {

    private val storage get() = StorageService.getInstance(app)

    @Test
    fun pendingQueueIsOldestFirstWithinTheLimitAndSkipsUploadedRows() = runBlocking {
        for (time in listOf(30L, 10L, 40L, 20L)) storage.addCoordinate(fixAt(time))
        val dao = storage.getCoordinateDao()
        // Marks the oldest fix (time 10) uploaded, leaving 20, 30 and 40 pending.
        dao.markCoordinatesAsUploaded(dao.getPendingCoordinatesOrderedByTimestamp(1).map { it.id })

        // A limit of 2 on the three pending rows returns the two oldest, 20 then 30, whatever
        // order they were inserted in.
        assertEquals(listOf(20L, 30L), dao.getPendingCoordinatesOrderedByTimestamp(2).map { it.timestamp })
        assertEquals(3, storage.getQueueSize())
        assertEquals(1, dao.getUploadedCount())
    }

    @Test
    fun deleteOlderThanKeepsTheCutoffAndNewer() = runBlocking {
        for (time in listOf(99L, 100L, 101L)) storage.addCoordinate(fixAt(time))

        // Only the row at 99 is below the cutoff of 100, so one row goes and 100 and 101 stay.
        assertEquals(1, storage.getCoordinateDao().deleteOlderThan(100L))
        assertEquals(2, storage.getCoordinateDao().getTotalCount())
    }

    @Test
    fun uploadLogCountsSuccessesUntilCleared() = runBlocking {
        val log = storage.getUploadLogDao()
        for (status in listOf("SUCCESS", "FAILED", "SUCCESS")) {
            log.insert(UploadLogEntity(timestamp = 1, coordinatesSent = 1, status = status, errorMessage = null, firstCoordinateId = 1, lastCoordinateId = 1))
        }
        // The FAILED row is left out by the default status filter.
        assertEquals(2, log.getSuccessfulUploadCount())
        log.clearAll()
        assertEquals(0, log.getSuccessfulUploadCount())
    }
}
