/*
 * Snapshot of satellite counts, average signal strength and state.
 */
package com.eldaren.location

data class GnssStatusInfo(
    val satellitesVisible: Int,
    val satellitesUsed: Int,
    val avgSignalStrength: Float,
    val state: GnssState
)
