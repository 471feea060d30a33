package io.github.solvolor.glucose

/** A CGM service the app reads: its recent readings, newest first. */
interface GlucoseSource {
    fun fetch(): List<Reading>
}

/** A service refused or could not answer; the message is shown to the user. */
class SourceException(message: String) : Exception(message)

/** An error answered by Dexcom Share, with its code (for example "SessionIdNotFound"). */
class DexcomException(val code: String, message: String) : Exception(message)
