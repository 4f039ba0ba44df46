// Stand-in for Google Play services (not on these machines): only the members this app calls.
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}
