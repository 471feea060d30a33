/*
 * Sets the finder's status text from the pairing state of a discovered endpoint. When that state
 * is true, it also fills the step 3 host and port boxes.
 */
package io.github.solvolor.glucose.installer

import com.flyfishxu.kadb.mdns.MdnsEndpoint

/** A watch was discovered. If it is already paired, pre-fill the
 * host/port of step 3 so pairing can be skipped. */
suspend fun checkKnownWatch(ep: MdnsEndpoint, activity: MainActivity) {
    // isPaired gives a nullable result, so there are three branches. Null falls to the generic
    // "tap the green button" text.
    when (WatchLink.isPaired(ep.host, ep.port)) {
        true -> {
            activity.connectHost.setText(ep.host); activity.connectPort.setText(ep.port.toString())
            activity.watchStatus =
                "✅ Found your watch, and it is already paired.\n" +
                "Step 3 is filled in for you: skip step 2 and tap \"Identify watch\"."
        }
        false -> activity.watchStatus =
            "Found your watch, but it needs pairing.\n" +
            "On the watch tap \"Pair new device\". A pairing box will appear here."
        null -> activity.watchStatus = "Found your watch. Tap the green button."
    }
    // Every branch above assigns watchStatus, so the non-null assertion holds here.
    activity.say(activity.findMsg, activity.watchStatus!!)
}
