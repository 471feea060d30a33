/*
 * Reads device information from the host and port and shows it in the result view. For a confirmed
 * watch with a serial, it stores a display name in prefs under that serial. Any exception leaves
 * the result text as it was and reports a connection failure in the status message.
 */
package io.github.solvolor.glucose.installer

import android.graphics.Color

/** Check the watch. We only ever read and identify it here — this never
 * changes anything on the watch. */
suspend fun doIdentify(host: String, port: Int, activity: MainActivity) {
    try {
        val info = WatchLink.identify(host, port)
        // Nothing is stored unless the device reports itself as a watch with a non-blank serial. A
        // repeat identify of the same serial overwrites its entry.
        if (info.isWatch && info.serial.isNotBlank()) {
            // Only the first letter is capitalised, so "acme" and "W1" give "Acme W1".
            val nice = "${info.manufacturer.replaceFirstChar { it.uppercase() }} ${info.model}"
            activity.prefs.edit().putString(info.serial, nice).apply()
        }
        activity.say(activity.status, "✅ Watch identified. Nothing was changed.\nNext: step 4 below, \"Check my watch\".")
        // Yellow marks the final heading as the next step.
        activity.finishHeading.setTextColor(Color.YELLOW)
        activity.result.text = buildString {
            appendLine("Watch: ${info.manufacturer} ${info.model} (${info.deviceName})")
            appendLine("System: ${info.wearOs}, Android ${info.androidVersion} (API ${info.sdkLevel})")
            appendLine("Is a watch: ${if (info.isWatch) "Yes" else "No — this may not be a watch"}")
            appendLine("Processor: ${info.cpu}")
            appendLine()
            // A null version means the app is absent, and it is shown as "not installed".
            appendLine("ClearBG Watch app: ${info.appVersion ?: "not installed"}")
            appendLine("ClearBG Watch Face: ${info.faceVersion ?: "not installed"}")
            appendLine("Watch face supported: ${if (info.faceSupported) "Yes" else "No (needs Wear OS 4 or newer)"}")
        }
    } catch (e: Exception) {
        activity.say(activity.status, "Could not connect: ${activity.plain(e)}\nIs the watch paired and Wireless debugging still on?")
    }
}
