package com.eldaren.location

/**
 * Selectable location sources, each carrying the user-facing name, description and short hint
 * shown for it.
 */
enum class LocationProviderType(
    val displayName: String,
    val description: String,
    val hint: String
) {
    FUSED(
        displayName = "Fused (Google)",
        description = "Best accuracy & battery. Combines GPS, Wi-Fi, Cell. Requires Google Play Services.",
        hint = "Recommended • Best battery life"
    ),
    AOSP(
        displayName = "Native GPS",
        description = "Pure GPS positioning. Works without Google. Higher battery usage.",
        hint = "No Google • Works offline"
    ),
    GNSS_RAW(
        displayName = "GNSS Raw",
        description = "Raw satellite measurements. Highest precision potential. Requires Android 8.0+.",
        hint = "Advanced • Highest precision"
    );

    companion object {
        /**
         * Matches the exact constant name case-sensitively, and any unmatched value falls back to
         * FUSED. For example, "AOSP" yields AOSP, but "aosp" yields FUSED.
         */
        fun fromString(value: String): LocationProviderType {
            return values().find { it.name == value } ?: FUSED
        }
    }
}
