// Stand-in for Google Play services (not on these machines): only the members this app calls.
package com.google.android.gms.location

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
    val maxUpdateDelayMillis: Long
) {
    /**
     * Negative intervals pass unchecked here; the Play services builder throws
     * IllegalArgumentException for them.
     */
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var maxUpdateDelayMillis = 0L

        fun setMinUpdateIntervalMillis(millis: Long): Builder = apply { minUpdateIntervalMillis = millis }

        fun setMaxUpdateDelayMillis(millis: Long): Builder = apply { maxUpdateDelayMillis = millis }

        fun build(): LocationRequest =
            LocationRequest(priority, intervalMillis, minUpdateIntervalMillis, maxUpdateDelayMillis)
    }
}
