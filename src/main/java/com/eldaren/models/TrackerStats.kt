/*
 * Counters start at zero, while the last-upload time and success default to null.
 */
package com.eldaren.models

data class TrackerStats(
    val coordinatesCollected: Int = 0,
    val uploadsAttempted: Int = 0,
    val uploadsSuccessful: Int = 0,
    val uploadsFailed: Int = 0,
    val lastUploadTime: Long? = null,
    val lastUploadSuccess: Boolean? = null
)
