package io.github.solvolor.glucose.installer

/**
 * Data-class equality compares all ten fields, including the nullable version fields.
 */
data class WatchInfo(
    val manufacturer: String,
    val model: String,
    val deviceName: String,
    val androidVersion: String,
    val sdkLevel: String,
    val characteristics: String,
    val cpu: String,
    val serial: String,
    val appVersion: String?,
    val faceVersion: String?,
) {
    /** True if the device characteristics mark it as a watch. Case-sensitive contains check. */
    val isWatch: Boolean
        get() = characteristics.contains("watch")

    /**
     * Human-readable Wear OS branding from the Android API level.
     *   - 30 → Wear OS 3
     *   - 33 → Wear OS 4
     *   - 34 → Wear OS 5
     *   - 36 → Wear OS 6
     */
    val wearOs: String
        get() = when (sdkLevel.toIntOrNull()) {
            30 -> "Wear OS 3"
            33 -> "Wear OS 4"
            34 -> "Wear OS 5"
            36 -> "Wear OS 6"
            // A non-numeric sdkLevel gives "unknown"; unlisted levels such as 31, 32 or 35 fall
            // through to labels like "Android API 31".
            null -> "unknown"
            else -> "Android API $sdkLevel"
        }

    /** Whether watch faces are supported on the device: requires API 33 (Wear OS 4) or higher. */
    val faceSupported: Boolean
        get() = (sdkLevel.toIntOrNull() ?: 0) >= 33
}
