/*
 * One Gson-serialized upload batch: three pinned JSON keys for the header, plus the list of
 * GPSReport entries.
 */
package com.eldaren.models

import com.google.gson.annotations.SerializedName

data class UploadPayload(
    @SerializedName("timeStamp")
    val timeStamp: String,
    @SerializedName("licensePlate")
    val licensePlate: String,
    @SerializedName("requestId")
    val requestId: String,
    val reports: List<GPSReport>
)
