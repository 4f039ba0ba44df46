/*
 * Sends stored GPS coordinates that are still pending to a configured HTTP endpoint, in batches of
 * up to 128. processQueue holds a per-instance mutex, so only one queue pass runs at a time. Under
 * the lock, processBatches loads the oldest pending rows and builds a payload with createPayload.
 * It sends the payload once through uploadWithRetry and upload, then marks the rows uploaded and
 * writes a log entry. After a confirmed batch it recurses while rows remain and adds up the
 * counts; rows from failures other than 4xx stay pending for a later call.
 */
package com.eldaren.services

import android.content.Context
import com.google.gson.Gson
import com.eldaren.database.CoordinateEntity
import com.eldaren.database.UploadLogEntity
import com.eldaren.models.GPSReport
import com.eldaren.models.TrackerSettings
import com.eldaren.models.UploadPayload
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class UploadService {

    private val client = OkHttpClient()
    private val gson = Gson()
    private val mutex = Mutex()
    /**
     * Only createPayload changes this counter, and it runs under the mutex. The counter lives in
     * memory, so each new UploadService starts again from zero.
     */
    private var requestIdCounter = 0

    companion object {
        private const val MAX_BATCH_SIZE = 128
        private const val MAX_RETRIES = 3
    }

    /**
     * uploaded counts the rows marked as uploaded. After a 4xx it can be positive while success is
     * false.
     */
    data class UploadResult(
        val success: Boolean,
        val uploaded: Int,
        val statusCode: Int? = null,
        val errorMessage: String? = null
    )

    /**
     * Each payload gets its own formatter, so no SimpleDateFormat instance is shared between
     * calls. Times are written in UTC with a literal Z suffix.
     */
    private fun createDateFormat(): SimpleDateFormat {
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    /**
     * A concurrent caller suspends until the running pass ends, then starts a fresh pass over
     * whatever is still pending.
     */
    suspend fun processQueue(context: Context, settings: TrackerSettings): UploadResult {
        return mutex.withLock {
            processBatches(context, settings)
        }
    }

    // Se ejecuta con el mutex ya tomado; Mutex no es reentrante, por eso la
    // recursión para el siguiente lote llama a esta función y no a processQueue
    private suspend fun processBatches(context: Context, settings: TrackerSettings): UploadResult {
        // An exception here yields uploaded = 0 for this batch only, because a nested call catches
        // its own exceptions.
        return try {
            val storageService = StorageService.getInstance(context)
            val coordinateDao = storageService.getCoordinateDao()

            // Rows come oldest first, so a backlog is sent in chronological order.
            val coordinatesToUpload = coordinateDao
                .getPendingCoordinatesOrderedByTimestamp(MAX_BATCH_SIZE)

            if (coordinatesToUpload.isEmpty()) {
                return UploadResult(success = true, uploaded = 0)
            }

            val payload = createPayload(coordinatesToUpload, settings)
            val (success, statusCode, errorMessage) = uploadWithRetry(payload, settings)

            // Marcar como subidas si:
            // - El servidor confirmó (success = true)
            // - Error de cliente 4xx (no reintentar)
            val shouldMarkAsUploaded = success || (statusCode in 400..499)

            // A null status code (network exception) does not fall in 400..499, so those rows stay
            // pending.
            if (shouldMarkAsUploaded) {
                coordinateDao.markCoordinatesAsUploaded(coordinatesToUpload.map { it.id })

                if (success) {
                    logUpload(context, coordinatesToUpload, "SUCCESS", null)

                    // A count is queried after each confirmed batch. For example, 300 pending rows
                    // go out as 128, 128 and 44, and the result reports 300.
                    if (coordinateDao.getUnuploadedCount() > 0) {
                        val nextResult = processBatches(context, settings)
                        // This batch's status code is kept only if every later batch succeeded;
                        // otherwise the later failure's code and message are reported. uploaded
                        // still includes this batch.
                        return UploadResult(
                            success = nextResult.success,
                            uploaded = coordinatesToUpload.size + nextResult.uploaded,
                            statusCode = if (nextResult.success) statusCode else nextResult.statusCode,
                            errorMessage = nextResult.errorMessage
                        )
                    }

                    return UploadResult(
                        success = true,
                        uploaded = coordinatesToUpload.size,
                        statusCode = statusCode
                    )
                } else {
                    // On a 4xx the rows are already marked uploaded and will not be resent, even
                    // though the log says FAILED.
                    logUpload(context, coordinatesToUpload, "FAILED", errorMessage)
                    return UploadResult(
                        success = false,
                        uploaded = coordinatesToUpload.size,
                        statusCode = statusCode,
                        errorMessage = errorMessage
                    )
                }
            }

            // This covers 5xx codes, other non-ok responses and network errors; the rows are left
            // unmarked.
            logUpload(context, coordinatesToUpload, "FAILED", errorMessage)
            UploadResult(
                success = false,
                uploaded = 0,
                statusCode = statusCode,
                errorMessage = errorMessage
            )
        } catch (e: Exception) {
            e.printStackTrace()
            UploadResult(
                success = false,
                uploaded = 0,
                errorMessage = e.message
            )
        }
    }

    private fun createPayload(
        coordinateEntities: List<CoordinateEntity>,
        settings: TrackerSettings
    ): UploadPayload {
        // timeStamp is the time the payload is built, not any coordinate's time.
        val dateFormat = createDateFormat()
        // This is captured once, so every report shares the same payload timeStamp.
        val now = Date()

        // A missing satellite count defaults to 9.
        val reports = coordinateEntities.map { entity ->
            val satellites = entity.satelliteCount ?: 9

            // HDOP = accuracy / 5, limitado al rango 0.50-50.00
            val hdop = if (entity.accuracy > 0) {
                // For example, an accuracy of 12.3 gives 2.46; 1.0 gives 0.2, raised to 0.5; 300
                // gives 60, capped at 50. Formatting and parsing back rounds the value to two
                // decimals.
                val hdopValue = (entity.accuracy / 5.0).coerceIn(0.5, 50.0)
                String.format(Locale.US, "%.2f", hdopValue).toDouble()
            } else {
                // A non-positive accuracy gives 0.0, and then also a vdop of 0.0 when no vertical
                // accuracy is set.
                0.0
            }

            // VDOP a partir de verticalAccuracy si está disponible;
            // si no, estimado como 1.5x HDOP (máximo 75.00)
            val vdop = when {
                entity.verticalAccuracy != null && entity.verticalAccuracy > 0 -> {
                    val vdopValue = (entity.verticalAccuracy / 5.0).coerceIn(0.5, 50.0)
                    String.format(Locale.US, "%.2f", vdopValue).toDouble()
                }
                else -> {
                    // Estimación 1.5x HDOP (mínimo 0.00, máximo 75.00)
                    val vdopValue = (hdop * 1.5).coerceIn(0.0, 75.0)
                    // Because hdop is at most 50, 1.5x stays within 75; for example, 2.46 becomes
                    // 3.69.
                    String.format(Locale.US, "%.2f", vdopValue).toDouble()
                }
            }

            // Señal estimada: 100% cuando satellites = 12
            val signalStrength = if (satellites > 0) {
                (satellites / 12.0f * 100).toInt().coerceIn(0, 100)
            } else {
                // For positive counts the value is satellites/12 as a truncated percent: 9 gives
                // 75, 6 gives 50, 14 gives 116, clamped to 100.
                0
            }

            // Speed is multiplied by 3.6 and truncated (10.0 gives 36), and ign is always 1.
            // Heading is truncated to an integer, and coordinates are rounded to six decimals.
            GPSReport(
                eventTimeStamp = dateFormat.format(Date(entity.timestamp)),
                speed = if (entity.speed > 0) (entity.speed * 3.6).toInt() else 0,
                ign = 1,
                dir = entity.heading.toInt(),
                sat = satellites,
                signal = signalStrength,
                hdop = hdop,
                vdop = vdop,
                latitude = String.format(Locale.US, "%.6f", entity.latitude).toDouble(),
                longitude = String.format(Locale.US, "%.6f", entity.longitude).toDouble()
            )
        }

        // The counter is incremented before formatting, so the first payload's id is "0001"; past
        // 9999 the id grows beyond four digits.
        requestIdCounter++

        return UploadPayload(
            timeStamp = dateFormat.format(now),
            licensePlate = settings.licensePlate,
            requestId = String.format(Locale.US, "%04d", requestIdCounter),
            reports = reports
        )
    }

    /**
     * One attempt is made. The 4xx branch and the other failure branch return the same triple, and
     * processBatches tells them apart by status code.
     */
    private fun uploadWithRetry(
        payload: UploadPayload,
        settings: TrackerSettings
    ): Triple<Boolean, Int?, String?> {
        var lastError: String? = null
        var lastStatusCode: Int? = null

        try {
            val (success, statusCode) = upload(payload, settings)
            if (success) {
                return Triple(true, statusCode, null)
            }

            lastStatusCode = statusCode
            lastError = "HTTP $statusCode"

            // Si es error 4xx, NO reintentar
            if (statusCode in 400..499) {
                return Triple(false, statusCode, lastError)
            }

            // Si es error 5xx, devolver para reintentar en siguiente ciclo
            return Triple(false, statusCode, lastError)

        } catch (e: Exception) {
            lastError = e.message
        }

        // This is reached only after an exception, so the status code is null and the message
        // comes from the exception.
        return Triple(false, lastStatusCode, lastError)
    }

    /**
     * Success comes from the boolean "ok" field in the response JSON, not from the HTTP code: a
     * 200 without "ok" counts as failure. Exceptions from execute propagate to uploadWithRetry.
     */
    private fun upload(payload: UploadPayload, settings: TrackerSettings): Pair<Boolean, Int> {
        val jsonBody = gson.toJson(payload)

        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url(settings.apiUrl)
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer ${settings.authToken}")
            .post(requestBody)
            .build()

        val response = client.newCall(request).execute()
        val statusCode = response.code

        // Parsear respuesta como JSON
        val success = try {
            // The body can be read only once, so it is kept in a local variable.
            val responseBody = response.body?.string() ?: ""

            if (responseBody.isNotEmpty()) {
                // A body that is not a JSON object throws here, and the result then falls back to
                // response.isSuccessful.
                val responseJson: Map<*, *> = gson.fromJson(responseBody, Map::class.java)
                (responseJson["ok"] as? Boolean) ?: false
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Si no puede parsear JSON, usar el status code HTTP
            response.isSuccessful
        }

        // Closing the response releases its connection; an exception in execute means there is no
        // response to close.
        response.close()
        return Pair(success, statusCode)
    }

    /**
     * Exceptions are swallowed, so a logging failure never changes the upload result. Batches come
     * ordered by timestamp, so the first and last ids are the oldest and newest rows.
     */
    private suspend fun logUpload(
        context: Context,
        coordinates: List<CoordinateEntity>,
        status: String,
        errorMessage: String?
    ) {
        try {
            val storageService = StorageService.getInstance(context)
            val uploadLogDao = storageService.getUploadLogDao()

            val log = UploadLogEntity(
                timestamp = System.currentTimeMillis(),
                coordinatesSent = coordinates.size,
                status = status,
                errorMessage = errorMessage,
                firstCoordinateId = coordinates.firstOrNull()?.id ?: 0L,
                lastCoordinateId = coordinates.lastOrNull()?.id ?: 0L
            )

            uploadLogDao.insert(log)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
