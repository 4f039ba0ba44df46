// Stand-in for Google Play services (not on these machines): only the members this app calls.
package com.google.android.gms.common

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
}
