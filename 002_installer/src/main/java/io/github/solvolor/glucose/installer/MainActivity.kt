/*
 * Builds a single scrolling screen in code and walks the user through finding a Wear OS watch over
 * Wi-Fi, pairing with it, identifying it and installing or updating the watch app, with each step
 * handled by calls on WatchLink. All views are created in onCreate and kept in lateinit fields;
 * each button handler reads those fields, validates them, launches a coroutine in lifecycleScope
 * and reports the outcome through say(). WatchFinder publishes discovery states that startSearch
 * collects to redraw the status line, the Quick-Pair box and the found list, with watches stored
 * in shared preferences ranked first. Step 4 reuses the step 3 address and the plan saved by
 * doCheckUpdate, which confirmUpdate and doUpdate later read. Discovery stops in onStop and the
 * finder is closed in onDestroy.
 */
package io.github.solvolor.glucose.installer

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.flyfishxu.kadb.mdns.MdnsDiscoveryState
import com.flyfishxu.kadb.mdns.MdnsEndpoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Installer screen: finds the watch on Wi-Fi, pairs with it, identifies it and
 * installs or updates ClearBG Watch over wireless debugging.
 */
class MainActivity : ComponentActivity() {
    /**
     * Step 2 boxes, filled by typing, by pasting a "host:port" line (autoSplit) or by tapping a
     * pairing row in the found list.
     */
    private lateinit var pairHost: EditText
    internal lateinit var pairPort: EditText
    private lateinit var pairCode: EditText
    /**
     * Step 3 boxes; step3Address reads these same fields, so the check, install and save-copy
     * actions all use whatever address is here at the moment they are tapped.
     */
    internal lateinit var connectHost: EditText
    internal lateinit var connectPort: EditText

    /**
     * Message line under the Pair button; it is also written when a pairing row is tapped.
     */
    internal lateinit var pairMsg: TextView
    internal lateinit var status: TextView
    /**
     * Holds the text returned by WatchLink.identify; doIdentify clears it before each attempt so a
     * failed attempt never leaves an older result showing.
     */
    internal lateinit var result: TextView
    /**
     * Shared message line for step 4 and the save-copy action; step3Address also writes its
     * validation message here.
     */
    internal lateinit var updateMsg: TextView
    internal lateinit var updateResult: TextView
    /**
     * Kept as a field only so doUpdate can turn it yellow after a successful run.
     */
    internal lateinit var finishHeading: TextView
    /**
     * Empty until a check succeeds; a failed check leaves the previous plan in place, and the
     * update button, disabled at the start of every check, stays disabled.
     */
    private var plan: List<WatchLink.PlanItem> = emptyList()

    /**
     * Starts disabled. Only doCheckUpdate enables it, when the plan holds at least one UPDATE or
     * INSTALL item; doCheckUpdate and doUpdate both disable it first.
     */
    private lateinit var updateButton: Button

    // Known watches, keyed by serial, with the name to show for them.
    internal val prefs by lazy { getSharedPreferences("known_watches", MODE_PRIVATE) }
    /**
     * Entries are "host:port" strings, so the same watch on a new port counts as a new address;
     * startSearch empties the set.
     */
    private val checked = mutableSetOf<String>()   // addresses already auth-checked this search
    /**
     * Created in onCreate, started by each search, stopped in onStop and closed in onDestroy.
     */
    private lateinit var finder: WatchFinder
    internal lateinit var findMsg: TextView
    private lateinit var foundList: LinearLayout
    /**
     * The coroutine collecting finder.state; it is cancelled before a new search and in onStop, so
     * two collectors never redraw the same views.
     */
    private var finderJob: Job? = null
    internal var savedCopy = false           // "save copy" optional; never gates the update
    /**
     * Latest discovery state, recorded by a side collector so that checkKnownWatch can redraw the
     * find message once its slower check finishes.
     */
    private var lastState: MdnsDiscoveryState? = null
    /**
     * Set only by checkKnownWatch and reset to null by startSearch.
     */
    internal var watchStatus: String? = null // when set, shown in step 1 instead of the device count

    // Quick-Pair shortcut: a watch showing its pairing code pops the code box right here,
    // instead of sending you down to "2. Pair".
    private lateinit var quickPair: LinearLayout
    private lateinit var quickTitle: TextView
    private lateinit var quickCode: EditText
    private lateinit var quickMsg: TextView
    /**
     * Endpoint that doQuickPair pairs with. It keeps the last target even after that endpoint
     * stops advertising, and stays null until one is seen.
     */
    private var quickTarget: MdnsEndpoint? = null

    /**
     * Every lateinit field is assigned here before setContentView, so no click handler or watcher
     * can run before its views exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Called before any button can reach the other WatchLink calls.
        WatchLink.setUp(this)
        finder = WatchFinder(this)

        val scroll = ScrollView(this).apply { setBackgroundColor(Color.BLACK) }
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(40))
            setBackgroundColor(Color.BLACK)
        }
        // Every section below is appended to this one vertical layout, so the order of addView
        // calls is the order on screen.
        scroll.addView(page)

        page.addView(heading("ClearBG Installer"))
        page.addView(text(
            "Installs and updates ClearBG Watch and its free watch face on your Wear OS watch. " +
                "It never removes anything from your watch.\n\nBy Acme Devices."
        ))

        page.addView(heading("Before you start"))
        page.addView(text(
            "• Phone and watch on the same Wi-Fi.\n" +
                "• Keep Bluetooth ON. Your glucose connection needs it.\n" +
                "• On the watch: Settings → Developer options → Wireless debugging → On."
        ))
        page.addView(text("Never used Developer options? Follow this picture once:"))
        page.addView(guideImage(
            R.drawable.guide_devoptions,
            "Picture: turn on Developer options, one time only. " +
                "Samsung Galaxy Watch: Settings, About watch, Software information, then tap Software version 7 times. " +
                "Google Pixel Watch and most others: Settings, System, About, Versions, then tap Build number 7 times. " +
                "Then on every watch: Settings, Developer options, turn ADB debugging on, then turn Wireless debugging on, " +
                "with the watch on the same Wi-Fi as your phone. Keep Bluetooth on."
        ))

        page.addView(heading("1. Find my watch"))
        page.addView(button("Search Wi-Fi for my watch") { startSearch() })
        // Added right after the search button, so the Quick-Pair box and found list appear beneath
        // the search status.
        findMsg = msgView().also { page.addView(it) }

        // Hidden until updateQuickPair sees a pairing endpoint it can target.
        quickPair = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            setBackgroundColor(Color.rgb(28, 28, 28))
            setPadding(dp(14), dp(10), dp(14), dp(14))
        }
        quickTitle = text("").apply {
            setTextColor(GREEN); textSize = 21f; setTypeface(typeface, Typeface.BOLD)
        }.also { quickPair.addView(it) }
        // Same "3" badge and green colour as the step 2 code box, so both code boxes look alike.
        quickCode = labeledField(quickPair, "3", GREEN, "6-digit code from the watch",
            "example 465438", Kind.CODE)
        quickPair.addView(button("Pair my watch") { doQuickPair() })
        quickMsg = msgView().also { quickPair.addView(it) }
        page.addView(quickPair)

        // Emptied and refilled on every discovery state by startSearch.
        foundList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(foundList)

        page.addView(heading("2. Pair"))
        page.addView(text(
            "Only if step 1 says your watch needs pairing, and no pairing box appeared above.\n\nOn the watch tap \"Pair new device\". " +
                "It shows a 6-digit code, an IP address and a port. Type them here " +
                "(the picture below shows where they are)."
        ))
        page.addView(text("Tip: if you paste the whole line (like 10.0.0.192:44747) in box 1, the app splits it for you."))
        pairHost = labeledField(page, "1", BLUE, "IP address", "example 10.0.0.192", Kind.IP)
        pairPort = labeledField(page, "2", YELLOW, "Pairing port", "example 44747", Kind.PORT)
        pairCode = labeledField(page, "3", GREEN, "6-digit code", "example 465438", Kind.CODE)
        page.addView(button("Pair") { doPair() })
        pairMsg = msgView().also { page.addView(it) }
        page.addView(guideImage(R.drawable.guide_pair, PAIR_GUIDE))

        page.addView(heading("3. Identify my watch"))
        page.addView(text("Use \"IP address and port\" on the main Wireless debugging screen (NOT the pairing port), like this:"))
        page.addView(guideImage(R.drawable.guide_connect, CONNECT_GUIDE))
        connectHost = labeledField(page, "1", BLUE, "IP address", "example 10.0.0.192", Kind.IP)
        connectPort = labeledField(page, "2", YELLOW, "Port", "example 36801", Kind.PORT)
        page.addView(button("Identify watch (read-only)") { doIdentify() })
        status = msgView().also { page.addView(it) }
        result = text("").also { page.addView(it) }

        page.addView(heading("4. Install or update ClearBG Watch"))
        page.addView(text(
            "Do step 3 first (same IP address and port). Watch battery above 50%.\n\n" +
                "Tap \"Check my watch\" to see what will be installed. " +
                "If ClearBG Watch is already on your watch, your login, settings and readings are kept. " +
                "Nothing is ever removed."
        ))
        page.addView(button("Check my watch") { doCheckUpdate() })
        updateButton = button("Install / update ClearBG Watch") { confirmUpdate() }.apply { isEnabled = false }
        page.addView(updateButton)
        updateMsg = msgView().also { page.addView(it) }
        updateResult = text("").also { page.addView(it) }

        page.addView(text(
            "Optional: already have ClearBG Watch? You can first save a copy of the version on your watch to this phone's Downloads."
        ))
        page.addView(button("Save a copy of what is on my watch") { confirmSaveCopy() })

        finishHeading = heading("5. Finish: turn off Wireless debugging")
        page.addView(finishHeading)
        page.addView(text(
            "When you are done, on the watch:\n" +
                "  1. Open Settings\n" +
                "  2. Tap Developer options\n" +
                "  3. Tap Wireless debugging and turn it OFF\n\n" +
                "Keep Bluetooth ON. Your glucose connection needs it.\n\n" +
                "Optional: you can also turn Developer options off completely, " +
                "with the switch at the top of the Developer options screen. " +
                "You would need to turn it on again for future updates."
        ))

        // Both address pairs get the paste splitter, attached after all four fields exist.
        autoSplit(pairHost, pairPort)
        autoSplit(connectHost, connectPort)

        // Pads the scroll view by system bars, display cutout and keyboard together, so the lower
        // fields can scroll above the on-screen keyboard; returning insets unchanged passes them
        // on.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { v, insets ->
            val sys = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            v.setPadding(sys.left, sys.top, sys.right, sys.bottom)
            insets
        }
        setContentView(scroll)
    }

    // ---- Find my watch ----

    /** Restarts discovery and follows the finder's state until the screen stops. */
    private fun startSearch() {
        say(findMsg, "Searching… make sure Wireless debugging is on.")
        // Clearing both lets a new search re-run the pairing check for a known watch and show
        // fresh device counts.
        watchStatus = null
        checked.clear()
        finder.start()
        finderJob?.cancel()
        finderJob = lifecycleScope.launch {
            // Child coroutine that only records each state into lastState; it is cancelled
            // together with finderJob.
            launch { finder.state.collect { lastState = it } }
            // Each emission redraws in order: find message, Quick-Pair box, known-watch check,
            // then all rows. Pairing rows come before connect rows, each sorted by rank; sortedBy
            // is stable, so equal ranks keep the order the finder reported.
            finder.state.collect { state ->
                updateFindMsg(state)
                updateQuickPair(state)
                checkKnownWatch(state)
                foundList.removeAllViews()
                state.pairDevices.sortedBy { rank(it) }
                    .forEach { foundList.addView(endpointButton("Pair: ", it, true)) }
                state.connectDevices.sortedBy { rank(it) }
                    .forEach { foundList.addView(endpointButton("Connect: ", it, false)) }
            }
        }
    }

    /** Lower rank = higher priority. A recognized watch sorts first; port 5555
     *  (usually a TV box) sorts last. */
    private fun rank(ep: MdnsEndpoint): Int = when {
        // The known check comes first, so a known watch on port 5555 still ranks 0.
        knownWatch(ep) != null -> 0
        ep.port == 5555 -> 2
        else -> 1
    }

    private fun updateFindMsg(state: MdnsDiscoveryState) {
        val n = state.allDevices.size
        // Once set, watchStatus overrides the count and the "found your watch" text until the next
        // startSearch.
        if (watchStatus != null) return say(findMsg, watchStatus!!)
        if (n == 0) return say(findMsg, "Searching… make sure Wireless debugging is on.")
        if (state.allDevices.any { knownWatch(it) != null }) {
            return say(findMsg, "Found your watch. Checking if it is still paired…")
        }
        // With n = 1 this reads "Found 1 device."; with n = 3, "Found 3 devices."
        say(findMsg, "Found $n device${if (n == 1) "" else "s"}. Pick the one that matches the IP address on your watch's Wireless debugging screen.")
    }

    /**
     * Shows the Quick-Pair box while a watch advertises a pairing endpoint, targeting the
     * best-ranked one (port 5555 is never targeted). Once a message is shown in the box,
     * it stays visible even if the endpoint disappears.
     */
    private fun updateQuickPair(state: MdnsDiscoveryState) {
        // Example: pairing endpoints on 5555 and 40001, neither known: 5555 is dropped, and 40001
        // becomes the target with rank 1.
        val target = state.pairDevices.filter { it.port != 5555 }
            .minByOrNull { rank(it) }
        if (target == null) {
            // Keep the box while it shows a message to the user.
            if ((quickMsg.text?.toString() ?: "").isNotEmpty()) return
            quickPair.visibility = View.GONE
            return
        }
        // Assigned only when a target exists, which is why quickTarget can outlive its endpoint.
        quickTarget = target
        val known = knownWatch(target)
        quickTitle.text = buildString {
            append("⌚ ").append(known ?: "Your watch")
            append(" is showing a pairing code.\nType the 6 digits from the watch:")
        }
        quickPair.visibility = View.VISIBLE
    }

    private fun doQuickPair() {
        // Host and port come straight from the advertised endpoint, so the user types only the
        // code.
        val t = quickTarget ?: return say(quickMsg, "Open \"Pair new device\" on the watch first.")
        val code = quickCode.text.toString().trim()
        // Same rule as doPair: "12345" or "12a456" stops here without any network call.
        if (code.length != 6 || code.any { !it.isDigit() }) return say(quickMsg, "The code must be 6 digits.")
        say(quickMsg, "Pairing…")
        // Pair with the exact endpoint the watch is advertising.
        lifecycleScope.launch {
            try {
                WatchLink.pair(t.host, t.port, code)
                say(quickMsg, "Paired! Now tap your watch in the list below.")
            } catch (e: Exception) {
                say(quickMsg, "Could not pair: ${plain(e)}")
            }
        }
    }

    /**
     * Checks only the first connect endpoint with a stored name. checked.add returns false for an
     * address seen since the last startSearch, so repeated emissions never start a second
     * connection to the same address.
     */
    private fun checkKnownWatch(state: MdnsDiscoveryState) {
        val ep = state.connectDevices.firstOrNull { knownWatch(it) != null } ?: return
        if (!checked.add("${ep.host}:${ep.port}")) return  // already checked this address
        lifecycleScope.launch {
            checkKnownWatch(ep, this@MainActivity)
            // This coroutine ends after the emission that started it, so the message is redrawn
            // here from the latest state rather than waiting for another emission.
            lastState?.let { updateFindMsg(it) }
        }
    }

    /** Strip the "adb-" prefix and a trailing 7-character "-xxxxxx" suffix to get the serial. */
    private fun serialOf(ep: MdnsEndpoint): String =
        ep.name.removePrefix("adb-").let { if (it.length > 7 && it[it.length - 7] == '-') it.dropLast(7) else it }

    /**
     * Returns the stored display name or null; ranking, row labels, the Quick-Pair title and the
     * known-watch check all rest on this null test.
     */
    private fun knownWatch(ep: MdnsEndpoint): String? =
        serialOf(ep).takeIf { it.isNotBlank() }?.let { prefs.getString(it, null) }

    /** A Find-my-watch row. Tapping it fills the address into the Pair box (pairing
     *  endpoint) or into the step 3 box (connect endpoint). */
    private fun endpointButton(prefix: String, ep: MdnsEndpoint, pairing: Boolean): View {
        val known = knownWatch(ep)
        val what = when {
            known != null -> "⌚ YOUR WATCH: $known"
            ep.port == 5555 -> "Probably a TV or TV box (not a watch)"
            else -> "Watch or phone (not identified yet)"
        }
        // Created with an empty action, then given the real listener below, which captures ep and
        // pairing.
        val row = button("$prefix${ep.host}:${ep.port}\n$what") { }
        if (known != null) row.setTextColor(GREEN)
        // Spells out "port" so screen readers do not read the colon form.
        row.contentDescription = "$prefix ${ep.host} port ${ep.port}. $what"
        row.setOnClickListener {
            // Pairing rows fill step 2 and move focus to the code box; connect rows fill step 3.
            // Host text without a colon leaves autoSplit with nothing to split.
            if (pairing) {
                pairHost.setText(ep.host)
                pairPort.setText(ep.port.toString())
                pairCode.requestFocus()
                say(pairMsg, "Now type the 6-digit code shown on the watch.")
                return@setOnClickListener
            }
            connectHost.setText(ep.host)
            connectPort.setText(ep.port.toString())
            say(status, "Address filled in. Tap \"Identify watch\".")
        }
        return row
    }

    private fun doPair() {
        val host = pairHost.text.toString().trim()
        // Empty or non-numeric text gives null, which the check below rejects along with values
        // such as 0 or 70000.
        val port = pairPort.text.toString().toIntOrNull()
        val code = pairCode.text.toString().trim()
        if (!validHost(host) || port == null || port !in 1..65535) {
            return say(pairMsg, "Please check the IP address and pairing port.")
        }
        if (code.length != 6 || code.any { !it.isDigit() }) return say(pairMsg, "The code must be 6 digits.")
        say(pairMsg, "Pairing…")
        lifecycleScope.launch {
            doPair(host, port, code, this@MainActivity)
        }
    }

    /**
     * Identify is also the connection attempt that makes the watch ask "Allow debugging?", and its
     * result text is what fills the result view.
     */
    private fun doIdentify() {
        val host = connectHost.text.toString().trim()
        val port = connectPort.text.toString().toIntOrNull()
        if (!validHost(host) || port == null || port !in 1..65535) {
            return say(status, "Please check the IP address and port.")
        }
        say(status, "Connecting… if the watch asks \"Allow debugging?\", tap Allow.")
        result.text = ""
        lifecycleScope.launch {
            doIdentify(host, port, this@MainActivity)
        }
    }

    /** The step 3 address, or null (with a message) when it is not filled in correctly. */
    private fun step3Address(): Pair<String, Int>? {
        val host = connectHost.text.toString().trim()
        val port = connectPort.text.toString().toIntOrNull()
        // Same host and port rules as doPair and doIdentify; on failure the message goes to the
        // step 4 line, not to the step 3 status.
        if (validHost(host) && port != null && port in 1..65535) return host to port
        say(updateMsg, "Please fill in step 3 (IP address and Port) first.")
        return null
    }

    private fun confirmSaveCopy() {
        // The address is taken before the dialog opens, so editing step 3 while it is open does
        // not change where the copy comes from.
        val (host, port) = step3Address() ?: return
        AlertDialog.Builder(this)
            .setTitle("Save a copy?")
            .setMessage("This copies the ClearBG Watch app and watch face FROM your watch to this phone's Downloads, folder \"ClearBG backup\".\n\nNothing on the watch is changed.")
            .setPositiveButton("Save copy") { _, _ ->
                say(updateMsg, "Saving a copy… keep the watch nearby and awake.")
                lifecycleScope.launch { confirmSaveCopy(this@MainActivity, host, port) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun doCheckUpdate() {
        val (host, port) = step3Address() ?: return
        say(updateMsg, "Checking versions… (read-only)")
        // Disabled before the check starts, so the button cannot run an older plan while the new
        // check is running or after it fails.
        updateButton.isEnabled = false
        lifecycleScope.launch {
            try {
                plan = WatchLink.checkUpdate(this@MainActivity, host, port)
                updateResult.text = buildString {
                    append("ClearBG Watch files checked: genuine ✅\n").append('\n')
                    // One labelled line per plan item; the when covers every Action, so a new
                    // Action value must be added here.
                    for (item in plan) {
                        val line = when (item.action) {
                            WatchLink.Action.UPDATE -> "${item.onWatchName} → ${item.newName}  (update)"
                            WatchLink.Action.INSTALL -> "not installed → ${item.newName}  (install)"
                            WatchLink.Action.SAME -> "${item.onWatchName}  (already up to date)"
                            WatchLink.Action.WATCH_IS_NEWER -> "${item.onWatchName} on watch is newer. Will NOT change."
                            WatchLink.Action.NOT_SUPPORTED -> "needs Wear OS 4 or newer. Skipped. (You can still add your glucose to other watch faces.)"
                        }
                        append("${item.bundled.label}:\n   $line").append('\n')
                    }
                }
                // SAME, WATCH_IS_NEWER and NOT_SUPPORTED need no work; a plan of [SAME,
                // NOT_SUPPORTED] keeps the button disabled and shows "up to date".
                val work = plan.any { it.action == WatchLink.Action.UPDATE || it.action == WatchLink.Action.INSTALL }
                updateButton.isEnabled = work
                say(
                    updateMsg,
                    if (work) "Ready. Tap \"Install / update ClearBG Watch\" when you are ready."
                    else "Your watch is up to date. Nothing to do."
                )
            } catch (e: Exception) {
                say(updateMsg, "Could not check: ${plain(e)}\nNothing on the watch was changed.")
            }
        }
    }

    private fun confirmUpdate() {
        val (host, port) = step3Address() ?: return
        // Lists only items that will change; an item with no onWatchName shows as "new".
        val lines = plan.filter { it.action == WatchLink.Action.UPDATE || it.action == WatchLink.Action.INSTALL }
            .joinToString("\n") { "• ${it.bundled.label}: ${it.onWatchName ?: "new"} → ${it.newName}" }
        // One UPDATE makes the whole dialog an update: [UPDATE, INSTALL] is titled "Update" and
        // includes the note about login and watch face.
        val isUpdate = plan.any { it.action == WatchLink.Action.UPDATE }
        val note = if (isUpdate)
            "\n\nYour login and settings are kept.\n\nThe watch may switch to another watch face during the update. If it does, choose ClearBG Watch Face again."
        else ""
        AlertDialog.Builder(this)
            .setTitle(if (isUpdate) "Update ClearBG Watch?" else "Install ClearBG Watch?")
            .setMessage(lines + note)
            .setPositiveButton(if (isUpdate) "Update" else "Install") { _, _ -> doUpdate(host, port) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun doUpdate(host: String, port: Int) {
        updateButton.isEnabled = false
        // Only the first plan item decides the final wording: [INSTALL, UPDATE] shows "installed",
        // while [UPDATE, INSTALL] shows "updated".
        val firstInstall = plan.firstOrNull()?.action == WatchLink.Action.INSTALL
        say(updateMsg, "Working… keep the watch nearby and awake. Do not close this app.")
        updateResult.text = ""
        lifecycleScope.launch {
            try {
                // Each progress line is posted through runOnUiThread, so the callback may be
                // invoked from any thread.
                WatchLink.runUpdate(this@MainActivity, host, port) { line ->
                    runOnUiThread { updateResult.append(line + "\n") }
                }
                if (firstInstall) {
                    say(updateMsg, "✅ ClearBG Watch is installed!")
                    updateResult.append("\nNow on the watch:\n1. Open ClearBG from the app list. Choose your CGM and sign in.\n2. Watch face: press and hold your watch face, swipe to ClearBG Watch Face and tap it.\n3. Then do step 5 below.")
                } else {
                    say(updateMsg, "✅ ClearBG Watch is updated!")
                    updateResult.append("\nNow check on the watch:\n1. Open ClearBG: your glucose shows.\n2. Watch face: if it changed, press and hold it and choose ClearBG Watch Face again.\n3. Then do step 5 below.")
                }
                // Highlights step 5 only after a successful run.
                finishHeading.setTextColor(Color.YELLOW)
            } catch (e: Exception) {
                // On both success and failure the update button stays disabled; running another
                // check enables it again.
                say(updateMsg, "Stopped: ${plain(e)}\nNothing was removed. Anything not marked ✅ was not changed.")
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Nothing here restarts discovery when the screen returns; the user taps Search again.
        finderJob?.cancel()
        finder.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        finder.close()
    }

    /** Loose check: letters, digits and . : - % only (IPv4, IPv6, host names), not full validation. */
    private fun validHost(h: String): Boolean =
        h.isNotEmpty() && h.length <= 253 && h.all { it.isLetterOrDigit() || it in ".:-%" }

    /** Short error text for display (no stack traces). */
    internal fun plain(e: Exception): String =
        e.message?.take(160) ?: e.javaClass.simpleName

    /**
     * Every status message goes through here and replaces the whole text of the view.
     */
    internal fun say(view: TextView, msg: String) { view.text = msg }

    // ---- layout helpers ----

    private enum class Kind { IP, PORT, CODE }

    /**
     * Message lines start empty and yellow; updateQuickPair treats empty text in quickMsg as "no
     * message".
     */
    private fun msgView() = text("").apply { setTextColor(Color.YELLOW); textSize = 19f }

    /**
     * Truncates: at density 2.75, dp(20) = 55 and dp(14) = 38.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun guideImage(resId: Int, description: String): ImageView =
        ImageView(this).apply {
            setImageResource(resId)
            // With MATCH_PARENT width, adjustViewBounds lets the height follow the picture's
            // aspect ratio.
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = description
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(0, dp(4), 0, dp(16))
        }

    private fun heading(t: String) = TextView(this).apply {
        text = t; textSize = 24f; setTextColor(Color.WHITE)
        setTypeface(typeface, Typeface.BOLD); setPadding(0, dp(20), 0, dp(8))
    }

    private fun text(t: String) = TextView(this).apply {
        text = t; textSize = 19f; setTextColor(Color.WHITE)
        setPadding(0, dp(4), 0, dp(4))
    }

    /** A labelled input box: a coloured, bold number badge (1/2/3) and label above the field. */
    private fun labeledField(page: LinearLayout, num: String, color: Int, label: String, hint: String, kind: Kind): EditText {
        // Each span covers exactly the text appended since the saved start: " 3 " gets black bold
        // text on the colour, then "  label" is bold in the colour.
        val header = SpannableStringBuilder().apply {
            val s = length
            append(" $num ")
            setSpan(BackgroundColorSpan(color), s, length, 0)
            setSpan(ForegroundColorSpan(Color.BLACK), s, length, 0)
            setSpan(StyleSpan(Typeface.BOLD), s, length, 0)
            val l = length
            append("  $label")
            setSpan(ForegroundColorSpan(color), l, length, 0)
            setSpan(StyleSpan(Typeface.BOLD), l, length, 0)
        }
        page.addView(TextView(this).apply {
            text = header; textSize = 20f; setPadding(0, dp(14), 0, 0)
        })
        val field = EditText(this).apply {
            setHint(hint); textSize = 22f
            setTextColor(Color.WHITE); setHintTextColor(Color.GRAY)
            // Screen readers hear, for example, "3, 6-digit code".
            contentDescription = "$num, $label"
            // IP and port boxes accept digits, '.' and ':' so a pasted "ip:port" can be split.
            when (kind) {
                // setRawInputType changes only the keyboard type and keeps the DigitsKeyListener
                // set just before, whereas assigning inputType would replace that listener.
                Kind.IP -> { keyListener = DigitsKeyListener.getInstance("0123456789.:")
                             setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL) }
                Kind.PORT -> { keyListener = DigitsKeyListener.getInstance("0123456789.:")
                              setRawInputType(InputType.TYPE_CLASS_NUMBER) }
                // Assigning inputType installs Android's own numeric key listener, so only digits
                // can be typed here.
                Kind.CODE -> { inputType = InputType.TYPE_CLASS_NUMBER }
            }
        }
        page.addView(field)
        return field
    }

    private fun button(t: String, onClick: () -> Unit) = Button(this).apply {
        // isAllCaps is off so multi-line row text shows exactly as built.
        text = t; textSize = 19f; isAllCaps = false; setOnClickListener { onClick() }
    }

    private companion object {
        // Colours of the numbered boxes, matching the step pictures.
        val BLUE = Color.rgb(124, 200, 255)
        val YELLOW = Color.rgb(255, 225, 77)
        val GREEN = Color.rgb(110, 231, 160)

        private const val PAIR_GUIDE =
            "Picture: the watch's Pair new device screen. " +
                "1, IP address 10.0.0.192 goes in the IP address box. " +
                "2, pairing port 44747 goes in the Pairing port box. " +
                "3, code 465438 goes in the 6-digit code box. Your numbers will be different."
        private const val CONNECT_GUIDE =
            "Picture: the watch's Wireless debugging screen. " +
                "1, IP address 10.0.0.192 goes in the IP address box. " +
                "2, port 36801 goes in the Port box. " +
                "Not the pairing port. Your numbers will be different."
    }

    /** Splits a pasted "ip:port" into the host and port boxes. */
    private fun autoSplit(hostField: EditText, portField: EditText) {
        // Splits on the last colon, so text such as "HOST:44747" in the port box sends "HOST" to
        // the host box and "44747" to the port box; the split is skipped if the part before the
        // colon fails validHost.
        portField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val t = s?.toString() ?: return
                val i = t.lastIndexOf(':')
                // i = -1 (no colon) and i = 0 (leading colon) both leave the text alone.
                if (i <= 0) return
                val host = t.substring(0, i).trim()
                if (!validHost(host)) return
                // This setText re-enters the watcher with colon-free text, which returns at the
                // check above, so the recursion stops after one level.
                portField.setText(t.substring(i + 1).trim())
                // The host watcher then runs on text with no single colon and returns without
                // changes.
                hostField.setText(host)
            }
        })
        hostField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val t = s?.toString() ?: return
                val i = t.indexOf(':')
                // Only a single ':' is an "ip:port" line; IPv6 addresses have several.
                if (i <= 0 || i != t.lastIndexOf(':')) return
                // "HOST:36801" splits into "HOST" and "36801"; "HOST:" or "HOST:36a" leaves both
                // boxes unchanged.
                val port = t.substring(i + 1).trim()
                if (port.isEmpty() || port.any { !it.isDigit() }) return
                // Re-enters this watcher with colon-free text, which returns straight away.
                hostField.setText(t.substring(0, i).trim())
                portField.setText(port)
                // Places the cursor at the end of the port box, so digits typed after the first
                // port digit join the port.
                portField.requestFocus(); portField.setSelection(portField.text.length)
            }
        })
        hostField.addTextChangedListener(AutoSplitHostPortWatcher(hostField, portField))
        portField.addTextChangedListener(AutoSplitIpWatcher(portField, hostField, this))
    }
}
