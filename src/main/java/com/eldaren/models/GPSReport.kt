/*
 * A single GPS fix serialized by Gson; eventTimeStamp's key is pinned, and other fields use their
 * property names.
 */
package com.eldaren.models

import com.google.gson.annotations.SerializedName

data class GPSReport(
    @SerializedName("eventTimeStamp")
    val eventTimeStamp: String,
    val speed: Int,
    val ign: Int,
    val dir: Int,
    val sat: Int,
    val signal: Int,
    val hdop: Double,
    val vdop: Double,
    val latitude: Double,
    val longitude: Double
)
