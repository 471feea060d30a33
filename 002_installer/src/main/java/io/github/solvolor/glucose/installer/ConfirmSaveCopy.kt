/*
 * Reports to the user the outcome of saving copies from the given host and port. On success it
 * lists the returned names.
 */
package io.github.solvolor.glucose.installer

/**
 * Save a copy of ClearBG Watch's data from the watch to the phone and list
 * the saved files. Nothing is written to the watch.
 */
suspend fun confirmSaveCopy(activity: MainActivity, host: String, port: Int) {
    try {
        val copies = WatchLink.saveCopies(activity, host, port)
        // An empty result returns early, so savedCopy stays unchanged.
        if (copies.isEmpty()) { activity.say(activity.updateMsg, "ClearBG Watch is not on this watch, so there is nothing to save."); return }
        // This is set only after at least one copy is returned.
        activity.savedCopy = true
        activity.say(activity.updateMsg, "✅ Copy saved. Nothing on the watch was changed.")
        activity.updateResult.text = "Saved in Downloads → ClearBG backup:\n• " + copies.joinToString("\n• ")
    } catch (e: Exception) {
        activity.say(activity.updateMsg, "Could not save a copy: ${activity.plain(e)}\nNothing on the watch was changed.")
    }
}
