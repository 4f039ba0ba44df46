/*
 * Failure reasons a provider reports through the callback's onError.
 */
package com.eldaren.location

enum class LocationProviderError {
    PERMISSION_DENIED,
    PROVIDER_DISABLED,
    HARDWARE_UNAVAILABLE,
    UNKNOWN
}
