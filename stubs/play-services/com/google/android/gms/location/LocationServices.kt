// Stand-in for Google Play services (not on these machines): only the members this app calls.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)
}
