/*
 * Checks the upload path against a local MockWebServer. The first test feeds fixes through the
 * shadowed location manager and fires the scheduled upload alarm. The second sends the tick
 * broadcast with no settings saved. The last two put rows into the coordinate DAO and call
 * UploadService.processQueue directly. Each check reads back what the server recorded, what is
 * left in the queue and, where a tick ran, the next alarm the AlarmManager shadow holds.
 */
package com.eldaren.services

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.eldaren.AppTestRunner
import com.eldaren.Tracking
import com.eldaren.app
import com.eldaren.database.CoordinateEntity
import com.eldaren.receivers.UploadTickReceiver
import com.eldaren.saveSettings
import com.eldaren.stats
import com.eldaren.status
import com.eldaren.storedCoordinates
import com.eldaren.validSettings
import com.eldaren.waitUntil
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class UploadTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own started server,
     * which answers requests with the enqueued responses in order.
     */
    private val server = MockWebServer().apply { start() }
    private val storage get() = StorageService.getInstance(app)
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @After
    fun stopServer() = server.shutdown()

    private fun ok() = MockResponse().setBody("""{"ok": true}""")

    /**
     * takeRequest blocks until the next recorded request arrives and consumes it, so successive
     * calls read successive batches in the order they were sent.
     */
    private fun reports(): List<JsonObject> =
        Gson().fromJson(server.takeRequest().body.readUtf8(), JsonObject::class.java)
            .getAsJsonArray("reports").map { it.asJsonObject }

    /**
     * Only time, accuracy, vertical accuracy and satellite count vary; position 52.5200004/13.4,
     * speed 10 and heading 90.7 stay fixed, so each report shows latitude 52.52 and dir 90.
     */
    private fun coordinate(time: Long, accuracy: Float = 5f, verticalAccuracy: Float? = null, satellites: Int? = null) =
        CoordinateEntity(
            latitude = 52.5200004, longitude = 13.4, accuracy = accuracy, speed = 10f, heading = 90.7f,
            timestamp = time, provider = "gps", satelliteCount = satellites, verticalAccuracy = verticalAccuracy
        )

    @Test
    fun uploadTickSendsPendingFixesMarksThemAndArmsTheNextTick() {
        server.enqueue(ok())
        saveSettings(validSettings(apiUrl = server.url("/feed").toString()).copy(gpsIntervalMs = 1_000))
        val tracking = Tracking()
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        for (time in listOf(1_000L, 2_000L)) {
            locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 52.52; longitude = 13.4; accuracy = 5f; speed = 10f; this.time = time
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // The count must reach 1 after the first fix and 2 after the second before either
            // clock is moved on.
            waitUntil { storedCoordinates().size == (time / 1_000).toInt() }
            // the fake clock for the location manager's own interval, the wall clock for the provider's
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            Thread.sleep(950)
        }

        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        waitUntil { tracking.main.get().status() == "Online" }

        val request = server.takeRequest()
        assertEquals("Bearer token-1", request.getHeader("Authorization"))
        val payload = Gson().fromJson(request.body.readUtf8(), JsonObject::class.java)
        assertEquals(listOf("AB-123", "0001"), listOf(payload["licensePlate"].asString, payload["requestId"].asString))
        // Fix times of 1000 and 2000 ms come back as UTC ISO-8601 stamps in queue order, and speed
        // 10 is sent as 36, which is 3.6 times the stored value.
        assertEquals(listOf("1970-01-01T00:00:01.000Z", "1970-01-01T00:00:02.000Z", "36"),
            payload.getAsJsonArray("reports").map { it.asJsonObject["eventTimeStamp"].asString } +
                payload.getAsJsonArray("reports")[0].asJsonObject["speed"].asString)
        assertEquals(0, runBlocking { storage.getQueueSize() })
        assertEquals(2, runBlocking { storage.getCoordinateDao().getUploadedCount() })
        waitUntil { Regex("Uploads: 1\nLast upload: \\d+s ago").containsMatchIn(tracking.main.get().stats()) }
        waitUntil { alarms.scheduledAlarms.size == 1 }
        // The next tick is armed about 60 s after the current elapsed-realtime clock, within a 1 s
        // tolerance.
        assertEquals(60_000.0, (alarms.peekNextScheduledAlarm()!!.triggerAtMs - SystemClock.elapsedRealtime()).toDouble(), 1_000.0)
    }

    @Test
    fun tickWithoutTokenOrPlateUploadsNothingAndStillArmsTheNextTick() {
        // Only a fix is queued and saveSettings is never called, which is the missing token and
        // plate case this test covers.
        runBlocking { storage.addCoordinate(com.eldaren.models.Coordinate(1.0, 2.0, 0.0, 5f, 0f, 0f, 1_000)) }

        app.sendBroadcast(Intent(app, UploadTickReceiver::class.java).setAction(UploadTickReceiver.ACTION_UPLOAD_TICK))

        waitUntil { alarms.scheduledAlarms.size == 1 }
        assertEquals(60_000.0, (alarms.peekNextScheduledAlarm()!!.triggerAtMs - SystemClock.elapsedRealtime()).toDouble(), 1_000.0)
        assertEquals(1, runBlocking { storage.getQueueSize() })
        assertEquals(0, server.requestCount)
    }

    @Test
    fun payloadCarriesOldestFirstBatchesOf128WithDopAndSignalFromTheFix() {
        server.enqueue(ok())
        server.enqueue(ok())
        runBlocking {
            // The rows are inserted with times 3, 1 and 2, yet the first three reports come out as
            // 1, 2, 3, so order follows the timestamp, not insertion.
            storage.getCoordinateDao().insert(coordinate(3, accuracy = 0f, satellites = 6))
            storage.getCoordinateDao().insert(coordinate(1, accuracy = 7.3f))
            storage.getCoordinateDao().insert(coordinate(2, accuracy = 1f, verticalAccuracy = 400f, satellites = 12))
            // The 127 extra rows make 130 in all, which split into a batch of 128 and one of 2,
            // hence the two enqueued responses.
            for (time in 4L..130L) storage.getCoordinateDao().insert(coordinate(time))
        }

        val result = runBlocking { UploadService().processQueue(app, validSettings(apiUrl = server.url("/feed").toString())) }

        assertEquals(listOf(true, 130), listOf(result.success, result.uploaded))
        val first = reports()
        assertEquals(128, first.size)
        fun fields(report: JsonObject) = listOf("hdop", "vdop", "sat", "signal", "dir", "latitude").map { report[it].asString }
        // Time 1 (accuracy 7.3, no vertical accuracy, no satellites), time 2 (accuracy 1, vertical
        // 400, 12 satellites) and time 3 (accuracy 0, 6 satellites) each pin their own hdop, vdop,
        // sat and signal strings.
        assertEquals(listOf("1.46", "2.19", "9", "75", "90", "52.52"), fields(first[0]))
        assertEquals(listOf("0.5", "50.0", "12", "100", "90", "52.52"), fields(first[1]))
        assertEquals(listOf("0.0", "0.0", "6", "50", "90", "52.52"), fields(first[2]))
        assertEquals(2, reports().size)
        assertEquals(0, runBlocking { storage.getQueueSize() })
    }

    @Test
    fun clientErrorsDropTheBatchWhileServerErrorsAndNoServerKeepItPending() {
        val settings = validSettings(apiUrl = server.url("/feed").toString())
        val dao = storage.getCoordinateDao()
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"ok": false}"""))
        runBlocking { dao.insert(coordinate(1)) }

        val rejected = runBlocking { UploadService().processQueue(app, settings) }
        // A 401 gives success false but counts the row as handled and removes it from the queue,
        // so a rejected batch is not retried; the 500 below leaves its row queued and reports 0.
        assertEquals(listOf(false, 1, 401), listOf(rejected.success, rejected.uploaded, rejected.statusCode))
        assertEquals(0, runBlocking { storage.getQueueSize() })

        server.enqueue(MockResponse().setResponseCode(500))
        runBlocking { dao.insert(coordinate(2)) }
        val failed = runBlocking { UploadService().processQueue(app, settings) }
        assertEquals(listOf(false, 0, 500), listOf(failed.success, failed.uploaded, failed.statusCode))
        assertEquals(1, runBlocking { storage.getQueueSize() })

        server.shutdown()
        // With the server shut down the request cannot connect, so the row stays queued and no
        // upload is logged as successful.
        assertFalse(runBlocking { UploadService().processQueue(app, settings) }.success)
        assertEquals(1, runBlocking { storage.getQueueSize() })
        assertEquals(0, runBlocking { storage.getUploadLogDao().getSuccessfulUploadCount() })
    }
}
