/*
 * Contract for a location source that pushes periodic updates to a callback and reports whether it
 * can run.
 */
package com.eldaren.location

import android.location.Location

interface LocationProvider {
    fun startUpdates(intervalMs: Long, callback: LocationUpdateCallback)
    fun stopUpdates()
    fun getLastLocation(): Location?
    fun isAvailable(): Boolean
    val providerName: String
}
