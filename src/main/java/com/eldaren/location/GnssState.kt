/*
 * Acquisition stages that the GNSS status reports carry, from searching to locked.
 */
package com.eldaren.location

enum class GnssState {
    SEARCHING,
    ACQUIRING,
    LOCKED
}
