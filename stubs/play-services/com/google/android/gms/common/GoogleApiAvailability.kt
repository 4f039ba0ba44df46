// Stand-in for Google Play services (not on these machines): only the members this app calls.
package com.google.android.gms.common

import android.content.Context
import android.content.pm.PackageManager

/**
 * Play services count as available when the device has their package installed.
 */
class GoogleApiAvailability private constructor() {

    fun isGooglePlayServicesAvailable(context: Context): Int {
        return try {
            context.packageManager.getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0)
            ConnectionResult.SUCCESS
        } catch (e: PackageManager.NameNotFoundException) {
            ConnectionResult.SERVICE_MISSING
        }
    }

    companion object {
        const val GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms"
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
