/*
 * Pairs using the code and writes the outcome to the pairing message. On success only the host is
 * copied into step 3.
 */
package io.github.solvolor.glucose.installer

import com.flyfishxu.kadb.exception.AdbPairAuthException

/** Pair with the pairing code shown on the watch, then copy the host to the
 * connect box of step 3. */
suspend fun doPair(host: String, port: Int, code: String, activity: MainActivity) {
    try {
        WatchLink.pair(host, port, code)
        activity.connectHost.setText(host)
        activity.say(activity.pairMsg, "✅ Paired! Now do step 3.")
    } catch (e: AdbPairAuthException) {
        activity.say(activity.pairMsg, "Pairing failed: the code may be wrong or expired. Open \"Pair new device\" again.")
    } catch (e: Exception) {
        activity.say(activity.pairMsg, "Pairing failed: ${activity.plain(e)}")
    }
}
