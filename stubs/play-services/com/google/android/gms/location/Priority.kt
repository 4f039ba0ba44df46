// Stand-in for Google Play services (not on these machines): only the members this app calls.
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
