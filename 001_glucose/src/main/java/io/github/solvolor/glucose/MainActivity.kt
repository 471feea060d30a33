/*
 * Builds every screen of the glucose app in code (disclaimer, source chooser, demo confirmation,
 * reading, settings, watch-face help, About and privacy) and swaps between them with
 * setContentView. The reading screen fills from Glucose.cached, then refreshes through loadAction,
 * both on demand and every 60 seconds. loadAction is cleared by the non-reading screens so those
 * calls do nothing there. Reading aloud goes through one TextToSpeech engine guarded by ttsReady,
 * connecting, pendingWords and retried. Words tapped before the engine is ready are queued and
 * spoken from the init callback, with at most one rebuild of the engine after a failed utterance.
 * aboutBack routes Back on the secondary screens.
 */
package io.github.solvolor.glucose

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioAttributes
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : Activity() {

    companion object {
        /**
         * Boolean intent extra read by wantsSpeak; it only has effect when the speak-on-open
         * setting is also on.
         */
        const val EXTRA_SPEAK = "io.github.solvolor.glucose.SPEAK"
    }

    /**
     * Main-thread coroutine scope that runs refreshes, the 60-second loop and login checks; it is
     * cancelled in onDestroy.
     */
    private val scope = MainScope()
    /**
     * Latest reading shared by render and speak; null until the cache or a refresh supplies one,
     * and speak then says "No reading yet."
     */
    private var reading: Reading? = null
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var autoSpeak = false
    private var speakStatus: TextView? = null
    /**
     * Utterance id for real readings; the progress listener ignores events for any other id, such
     * as the silent warm-up.
     */
    private val UTTERANCE = "glucose"

    // TextToSpeech only speaks once fully initialised, and initialisation can
    // race the first tap. So each tap either speaks at once, or queues the
    // reading and starts the engine. The result lands back here.
    private var pendingWords: String? = null
    /**
     * True from startVoice until the engine's init callback runs; speak checks it so a second
     * engine is not started while one is still initialising.
     */
    private var connecting = false
    // Kept so a failed first attempt can start the engine fresh and retry.
    private var lastWords: String? = null
    /**
     * Reset on every speak call and set by voiceFailed, so each tap allows exactly one engine
     * rebuild.
     */
    private var retried = false

    /**
     * Refresh closure built by showReading around that screen's views; showSettings,
     * showChooseSource and showDemoConfirm null it, which turns load (and so the background loop)
     * into a no-op.
     */
    private var loadAction: ((Boolean) -> Unit)? = null

    // Only set while a secondary screen is on display; Back goes through it.
    private var aboutBack: (() -> Unit)? = null

    /**
     * userIsUrl selects a URI keyboard for the first field instead of an email one; the other
     * strings fill the settings screen and the source-cycling button.
     */
    private data class SourceInfo(
        val id: String,
        val label: String,
        val title: String,
        val help: String,
        val userHint: String,
        val passHint: String,
        val userIsUrl: Boolean
    )

    // Set to false to hide the Libre option.
    private val showLibre = true

    private val allSources = listOf(
        SourceInfo(
            "dexcom", "CGM: Dexcom  (tap to change)",
            "Dexcom login",
            "Same login as your Dexcom app. Turn on Share in the Dexcom app first.\n" +
            "Use your email or username. A phone number won't work.",
            "Username or email", "Password", false
        ),
        SourceInfo(
            "libre", "CGM: FreeStyle Libre (beta)  (tap to change)",
            "LibreLinkUp login",
            "BETA. Use a LibreLinkUp account (the follower app), not your Libre app login. " +
            "In your Libre app, share with that account first.",
            "LibreLinkUp email", "Password", false
        ),
        SourceInfo(
            "nightscout", "CGM: Nightscout  (tap to change)",
            "Nightscout site",
            "Works with most CGMs. Type your site address, for example mysite.herokuapp.com. " +
            "Add an access token if your site needs one.",
            "Site address", "Access token (optional)", true
        )
    )

    /**
     * Keeps every source except the one with id "libre" when showLibre is false; showSettings
     * cycles and looks up sources only within this list.
     */
    private val sources = allSources.filter { it.id != "libre" || showLibre }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starting the engine first lets it initialise while the first screen is built, before any
        // tap can ask to speak.
        startVoice()
        // Computed before the screen choice so showReading can consume the flag; the other screens
        // leave it set.
        autoSpeak = wantsSpeak(intent)
        when {
            !Glucose.disclaimerAccepted(this) -> showDisclaimer()
            Glucose.isReady(this) -> showReading()
            else -> showChooseSource()
        }
    }

    /**
     * A null intent or a missing extra gives false, and the speak-on-open setting must also be on.
     */
    private fun wantsSpeak(i: Intent?): Boolean =
        i?.getBooleanExtra(EXTRA_SPEAK, false) == true && Glucose.speakOnOpen(this)

    // An intent re-delivered to the running activity can also ask to speak.
    override fun onNewIntent(intent: Intent) {
        // setIntent makes the activity's intent the latest one rather than the one it was created
        // with.
        super.onNewIntent(intent)
        setIntent(intent)
        // Only rebuilds the reading screen when it can be shown; otherwise the request is dropped
        // and the current screen stays.
        if (wantsSpeak(intent) && Glucose.disclaimerAccepted(this) && Glucose.isReady(this)) {
            autoSpeak = true
            showReading()
        }
    }

    override fun onDestroy() {
        // Cancelling the scope stops the 60-second loop and any refresh in flight before the
        // engine is shut down.
        scope.cancel()
        tts?.shutdown()
        super.onDestroy()
    }

    // Route the system back gesture through the same in-app Back the button uses
    // on the secondary screens.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // invoke returns Unit, never null, so the default Back only runs when no secondary-screen
        // handler is set.
        aboutBack?.invoke() ?: super.onBackPressed()
    }

    private fun showReading() {
        // The reading screen is a top-level screen, so Back must leave the activity again.
        aboutBack = null
        val layout = column()
        if (Glucose.isDemo(this)) layout.addView(demoBanner())
        val value = text("--", 60f, bold = true)
        val trend = text("Loading…", 20f, bold = true)
        val detail = text("", 16f)
        val delta = text("", 15f, color = 0xFFC8C8C8.toInt())
        val info = text("", 14f, color = 0xFFFFC107.toInt())
        val speaking = text("", 15f, color = 0xFFC8C8C8.toInt())
        // Kept so engine callbacks and showVoice can write status text onto this screen.
        speakStatus = speaking

        // Tapping the big number speaks it directly.
        value.setOnClickListener { speak(it) }

        layout.addView(value)
        layout.addView(trend)
        layout.addView(detail)
        layout.addView(delta)
        layout.addView(info)
        layout.addView(button("\uD83D\uDD0A Read aloud") { speak(null) })
        layout.addView(speaking)
        layout.addView(button("Refresh") { load(true) })
        if (Glucose.isDemo(this)) layout.addView(button("Exit demo") { exitDemo() })
        layout.addView(button("Settings") { showSettings() })
        setContentView(scroll(layout))

        // Shows the cached value at once; render returns early on null, leaving "--" and
        // "Loading…" until a refresh lands.
        reading = Glucose.cached(this)
        render(value, trend, detail, delta)

        // Asked to speak on open: the values above were filled from cache, so
        // speak now rather than waiting on the network. A refresh follows and
        // updates the screen if it finds something newer.
        if (autoSpeak && reading != null) {
            // Cleared before speaking so a later rebuild of this screen does not speak again.
            autoSpeak = false
            speak(null)
        }

        // manual is true for the first load and the Refresh button and false for the timed loop;
        // the flag is passed straight through to Glucose.refresh.
        loadAction = { manual ->
            scope.launch {
                try {
                    // On success the stored reading is replaced and any earlier error line is
                    // cleared.
                    reading = Glucose.refresh(this@MainActivity, manual, true)
                    info.text = ""
                    Glucose.updateWatchFace(this@MainActivity)
                } catch (e: Exception) {
                    // Leave the last known values on screen; just say we could
                    // not refresh.
                    info.text = "Can't reach ${Glucose.sourceName(this@MainActivity)}: ${e.message}"
                }
                // "No readings yet" appears only when there is no reading and no error; an error
                // keeps its own message.
                if (reading == null && info.text.isEmpty()) trend.text = "No readings yet"
                render(value, trend, detail, delta)
            }
        }
        // Runs after the cached render, so the network result overwrites it when it arrives.
        load(manual = true)

        // Each visit to this screen launches its own loop; ticks while another screen is shown
        // call load, which does nothing while loadAction is null.
        scope.launch {
            while (isActive) {
                delay(60_000)
                load(manual = false)
            }
        }
    }

    private fun render(value: TextView, trend: TextView, detail: TextView, delta: TextView) {
        // With no reading the views keep whatever they last showed.
        val r = reading ?: return
        val color = Glucose.color(this, r.mgdl)
        value.text = "${Glucose.format(this, r.mgdl)} ${Glucose.arrow(r.trend)}"
        value.setTextColor(color)
        trend.text = Glucose.status(this, r.mgdl)
        trend.setTextColor(color)

        var words = Glucose.trendWords(r.trend)
        // Capitalises only the first letter, e.g. "rising" becomes "Rising"; the empty check
        // avoids indexing an empty string.
        if (words.isNotEmpty()) words = words[0].uppercase() + words.substring(1)
        detail.text = words

        val mins = Glucose.minutesAgo(r)
        // 0 gives "Just now", 1 gives "1 minute ago", 12 gives "12 minutes ago".
        val ago = when (mins) {
            0L -> "Just now"
            1L -> "1 minute ago"
            else -> "$mins minutes ago"
        }
        val change = Glucose.delta(this)
        // A non-empty change string is added in parentheses after the age, separated by two
        // spaces.
        delta.text = if (change.isEmpty()) ago else "$ago  ($change)"
        // A reading 15 or more minutes old turns the age line amber; a fresher one sets it back to
        // grey.
        delta.setTextColor(if (mins >= 15) 0xFFFFC107.toInt() else 0xFFC8C8C8.toInt())

        // Screen readers announce the same sentence that speak would say, not the arrow
        // characters.
        value.contentDescription = Glucose.sentence(this, r)
    }

    private fun load(manual: Boolean) {
        // Safe call: when no reading screen is active this does nothing.
        loadAction?.invoke(manual)
    }

    private fun showVoice(msg: String) {
        // Engine callbacks arrive off the main thread, so the write is posted; nothing happens
        // while no reading screen has set speakStatus.
        runOnUiThread { speakStatus?.text = msg }
    }

    // Make a fresh engine. Safe to call again to recover from a failed start.
    private fun startVoice() {
        // Clearing ttsReady and setting connecting before creation makes speak queue words instead
        // of using the old engine being shut down.
        ttsReady = false
        connecting = true
        tts?.shutdown()

        // Uses the application context so the engine is not tied to one screen; the status arrives
        // later on another thread, hence runOnUiThread.
        tts = TextToSpeech(applicationContext) { status ->
            runOnUiThread {
                connecting = false
                ttsReady = status == TextToSpeech.SUCCESS
                // On failure the queued words are dropped, so the next tap queues afresh and
                // starts a new engine.
                if (!ttsReady) {
                    if (pendingWords != null) showVoice("Voice is not available. Tap to try again.")
                    pendingWords = null
                    return@runOnUiThread
                }
                // Voice and audio setup happen only after a successful init, because the engine
                // rejects calls before then.
                pickOfflineVoice()
                tts?.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) { if (id == UTTERANCE) showVoice("🔊 Speaking…") }
                    override fun onDone(id: String?) { if (id == UTTERANCE) showVoice("") }
                    @Deprecated("Deprecated in Java")
                    override fun onError(id: String?) { if (id == UTTERANCE) voiceFailed() }
                    override fun onError(id: String?, code: Int) { if (id == UTTERANCE) voiceFailed() }
                })
                // Queued words from an early tap are spoken now; with nothing queued, the silent
                // warm-up runs instead.
                val queued = pendingWords
                if (queued != null) { pendingWords = null; say(queued) } else warmUp()
            }
        }
    }

    // ONE retry: quietly bring up a new engine and say the reading again, once.
    // If that also fails, stop and say so rather than looping.
    private fun voiceFailed() {
        // Both branches run on the main thread because the listener calls this from an engine
        // thread.
        runOnUiThread {
            if (!retried) {
                retried = true
                showVoice("Voice is starting, one moment…")
                // Re-queues the last words said so the new engine's init callback speaks them.
                pendingWords = lastWords
                startVoice()
            } else {
                showVoice("Voice didn't work. Tap again.")
            }
        }
    }

    private fun say(words: String) {
        // Remembered so voiceFailed can replay them after a rebuild.
        lastWords = words
        // QUEUE_FLUSH drops anything still playing; a null engine counts as ERROR, so both lead to
        // voiceFailed.
        if ((tts?.speak(words, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE) ?: TextToSpeech.ERROR)
            == TextToSpeech.ERROR) voiceFailed()
        else showVoice("Getting voice ready…")
    }

    // Prefer an installed voice that works without a data connection, in the
    // device locale first, then in the same language.
    private fun pickOfflineVoice() {
        // runCatching guards each engine query, since some engines throw from the voice APIs.
        val t = tts ?: return
        val current = runCatching { t.voice }.getOrNull()
        // Leaves the current voice alone when it already works offline.
        if (current != null && !current.isNetworkConnectionRequired) return

        val want = Locale.getDefault()
        // Skips voices that need a network or whose features include "notInstalled".
        val offline = (runCatching { t.voices }.getOrNull() ?: emptySet())
            .filter { !it.isNetworkConnectionRequired && "notInstalled" !in (it.features ?: emptySet()) }

        // Exact locale match first, then same language; each picks the highest quality, and no
        // match leaves the engine's voice unchanged.
        val match = offline.filter { it.locale == want }.maxByOrNull { it.quality }
            ?: offline.filter { it.locale.language == want.language }.maxByOrNull { it.quality }
        if (match != null) runCatching { t.setVoice(match) }
    }

    // A silent utterance, so the engine is warmed up before the first real one.
    private fun warmUp() {
        // Volume 0 via KEY_PARAM_VOLUME and id "warmup", so the listener ignores it; QUEUE_ADD
        // keeps it behind anything queued.
        runCatching {
            tts?.speak(" ", TextToSpeech.QUEUE_ADD,
                Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0f) }, "warmup")
        }
    }

    private fun speak(tapped: View?) {
        // Give the tap some physical feedback while the engine may still be loading.
        (tapped ?: speakStatus)?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)

        // Each tap is a new attempt and gets its own single retry.
        retried = false
        val r = reading
        val words = if (r == null) "No reading yet." else Glucose.sentence(this, r)

        // Speaks at once only when the engine reported success and still exists.
        if (ttsReady && tts != null) {
            say(words)
            return
        }

        showVoice("Voice is starting, one moment…")
        // A later tap while connecting replaces the queued words, so only the newest is spoken.
        pendingWords = words
        if (!connecting) startVoice()
    }

    private fun showDisclaimer() {
        val layout = column()
        layout.addView(text("Please read", 20f, bold = true))
        layout.addView(text(
            "This app shows glucose numbers from your CGM's sharing service. " +
            "It is not a medical device.\n\n" +
            "Numbers can be late or missing. Keep your CGM's own app on for " +
            "alarms. Never use this app alone to decide on treatment.", 15f))
        layout.addView(button("I understand") {
            // Acceptance is stored before moving on, so onCreate skips this screen next time.
            Glucose.acceptDisclaimer(this)
            if (Glucose.isReady(this)) showReading() else showChooseSource()
        })
        setContentView(scroll(layout))
    }

    private fun showChooseSource() {
        // Stops the refresh loop from touching the previous reading screen's views.
        loadAction = null
        val layout = column()
        layout.addView(text("Which CGM do you use?", 20f, bold = true))
        layout.addView(text("You can change this later in Settings.", 14f, color = 0xFFC8C8C8.toInt()))
        layout.addView(button("Dexcom\n(G6, G7, ONE+)") { showSettings("dexcom") })
        if (showLibre)
            layout.addView(button("FreeStyle Libre (beta)\n(through LibreLinkUp)") { showSettings("libre") })
        layout.addView(button("Nightscout\n(most other CGMs)") { showSettings("nightscout") })
        // Goes through a confirmation screen; demo only starts from its Start button.
        layout.addView(button("Demo mode\n(SIMULATED — NOT REAL)") { showDemoConfirm() })
        // The lambda tells the help screen where Back should return.
        layout.addView(button("⌚ Get Free Watch Face") { showFaceInfo { showChooseSource() } })
        setContentView(scroll(layout))
    }

    private fun demoBanner(): TextView = text("SIMULATED — NOT REAL", 18f, bold = true, color = Color.BLACK).apply {
        // Amber background with black text marks every simulated screen.
        setBackgroundColor(0xFFFFC107.toInt())
        setPadding(dp(8), dp(4), dp(8), dp(4))
    }

    private fun showDemoConfirm() {
        loadAction = null
        val layout = column()
        layout.addView(demoBanner())
        layout.addView(text("Demo mode", 20f, bold = true))
        layout.addView(text(
            "Demo mode shows SIMULATED glucose readings. They are NOT REAL.\n\n" +
            "Never use them for treatment. Your CGM's own app stays your source of truth.\n\n" +
            "Demo works offline. Any saved CGM login is kept.", 16f))
        layout.addView(button("Start demo") {
            Glucose.setDemo(this, true)
            // The watch face is updated at once so it does not keep showing the previous data.
            Glucose.updateWatchFace(this)
            showReading()
        })
        // Back to settings when a login exists, otherwise to the source chooser.
        layout.addView(button("Cancel") { if (Glucose.hasLogin(this)) showSettings() else showChooseSource() })
        setContentView(scroll(layout))
    }

    private fun exitDemo() {
        // Demo is turned off before the screen choice, so showReading reads real data.
        Glucose.setDemo(this, false)
        Glucose.updateWatchFace(this)
        // With no saved login there is nothing real to show, so the user picks a source instead.
        if (Glucose.hasLogin(this)) showReading() else showChooseSource()
    }

    /**
     * The callbacks decide what happens next; this screen stores no state of its own.
     */
    private fun showSwitchWarning(from: String, to: String, onContinue: () -> Unit, onCancel: () -> Unit) {
        val layout = column()
        layout.addView(text("Switch CGM?", 20f, bold = true))
        layout.addView(text(
            "Switching to $to will remove your saved $from login. You would need to " +
            "type it again to switch back.", 16f))
        layout.addView(button("Continue") { onContinue() })
        layout.addView(button("Cancel") { onCancel() })
        setContentView(scroll(layout))
    }

    private fun showSettings(preset: String? = null) {
        // Settings never shows live readings, so periodic loads are switched off here.
        loadAction = null
        val layout = column()
        // The preset wins over the stored source; an unknown id falls back to the first source.
        var source = sources.firstOrNull { it.id == (preset ?: Glucose.source(this)) } ?: sources[0]
        // Stored credentials are shown only when editing the saved source, never when switching to
        // another.
        val prefill = source.id == Glucose.source(this) && Glucose.hasLogin(this)

        val title = text(source.title, 20f, bold = true)
        val help = text(source.help, 14f, color = 0xFFC8C8C8.toInt())
        val user = EditText(this).apply {
            setText(if (prefill) Glucose.username(this@MainActivity) else "")
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        val pass = EditText(this).apply {
            setText(if (prefill) Glucose.password(this@MainActivity) else "")
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }

        val regions = listOf("us" to "Region: USA", "ous" to "Region: Outside USA", "jp" to "Region: Japan")
        var region = Glucose.region(this)
        // An unknown stored region shows the first label; the click listener is set below because
        // it needs regionBtn itself.
        val regionBtn = button((regions.firstOrNull { it.first == region } ?: regions[0]).second) {}
        regionBtn.setOnClickListener {
            // Cycles the list, e.g. index 1 gives (1+1)%3 = 2; an unknown region gives -1+1 = 0.
            // The choice is only saved by Save.
            val i = (regions.indexOfFirst { it.first == region } + 1) % regions.size
            region = regions[i].first
            regionBtn.text = regions[i].second
        }

        // Updates labels, hints and the keyboard type for the chosen source; the region button is
        // visible only for the source with id "dexcom".
        fun applySource() {
            title.text = source.title
            help.text = source.help
            user.hint = source.userHint
            pass.hint = source.passHint
            val cls = if (source.userIsUrl) InputType.TYPE_TEXT_VARIATION_URI else InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            user.inputType = InputType.TYPE_CLASS_TEXT or cls
            regionBtn.visibility = if (source.id == "dexcom") View.VISIBLE else View.GONE
        }

        val sourceBtn = button(source.label) {}
        sourceBtn.setOnClickListener {
            // With three sources, index 2 wraps to (2+1)%3 = 0.
            source = sources[(sources.indexOf(source) + 1) % sources.size]
            sourceBtn.text = source.label
            // Fields are emptied so one source's credentials are never saved under another.
            user.setText(""); pass.setText("")
            applySource()
        }
        // Make the way out unmistakable: a demo user who reaches Settings can get
        // back to real data from here.
        if (Glucose.isDemo(this)) {
            layout.addView(demoBanner())
            layout.addView(button("Exit demo") { exitDemo() })
        }

        layout.addView(sourceBtn)
        layout.addView(title)
        layout.addView(help)
        layout.addView(user)
        layout.addView(pass)
        layout.addView(regionBtn)
        // Run once here so the first source's hints and region visibility apply before any tap.
        applySource()

        // Declared lateinit because the Save callbacks and limit rows refer to them before they
        // are assigned; they only run on later taps.
        lateinit var settingsView: View
        lateinit var doLimits: () -> Unit
        // Low limit moves 5 per tap and high limit 10 per tap; each tap saves immediately, unlike
        // the login fields.
        val (lowPanel, renderLow) = limitRow(
            { "Low limit: ${Glucose.format(this, Glucose.lowLimit(this))} ${unitName()}" },
            { Glucose.setLowLimit(this, Glucose.lowLimit(this) - 5) },
            { Glucose.setLowLimit(this, Glucose.lowLimit(this) + 5) }
        ) { doLimits() }
        val (highPanel, renderHigh) = limitRow(
            { "High limit: ${Glucose.format(this, Glucose.highLimit(this))} ${unitName()}" },
            { Glucose.setHighLimit(this, Glucose.highLimit(this) - 10) },
            { Glucose.setHighLimit(this, Glucose.highLimit(this) + 10) }
        ) { doLimits() }
        // After a limit change both labels are redrawn and the watch face is refreshed.
        doLimits = {
            renderLow(); renderHigh()
            Glucose.updateWatchFace(this)
        }

        val unitBtn = button(unitLabel()) {}
        unitBtn.setOnClickListener {
            // Toggles the stored unit, then relabels both limits so they show in the new unit.
            Glucose.setMmol(this, !Glucose.useMmol(this))
            unitBtn.text = unitLabel()
            renderLow(); renderHigh()
        }
        layout.addView(unitBtn)
        layout.addView(lowPanel)
        layout.addView(highPanel)

        val speakBtn = button(speakLabel()) {}
        speakBtn.setOnClickListener {
            // Flips the setting read by wantsSpeak.
            Glucose.setSpeakOnOpen(this, !Glucose.speakOnOpen(this))
            speakBtn.text = speakLabel()
        }
        layout.addView(speakBtn)

        val result = text("", 14f, color = 0xFFFFC107.toInt())

        // Switching source removes the saved login, so ask once before saving.
        layout.addView(button("Save") {
            val current = Glucose.source(this)
            // Asks only when a login is already stored and the chosen source differs from the
            // saved one.
            if (Glucose.hasLogin(this) && source.id != current) {
                val from = sources.firstOrNull { it.id == current }?.title ?: "CGM"
                showSwitchWarning(
                    from.removeSuffix(" login").removeSuffix(" site"),
                    source.title.removeSuffix(" login").removeSuffix(" site"),
                    onContinue = { setContentView(settingsView); doSave(source, user, pass, region, result) },
                    onCancel = { setContentView(settingsView) }
                )
            } else {
                // Same source or no saved login: save straight away.
                doSave(source, user, pass, region, result)
            }
        })
        layout.addView(result)

        layout.addView(button("⌚ Get Free Watch Face") { showFaceInfo { showSettings() } })
        layout.addView(button("About & Privacy") { showAbout() })

        // Kept in settingsView so the switch warning can return to this exact screen.
        settingsView = scroll(layout)
        setContentView(settingsView)
    }

    /**
     * Label text for the unit toggle, read again after each flip.
     */
    private fun unitLabel(): String = if (Glucose.useMmol(this)) "Units: mmol/L" else "Units: mg/dL"
    private fun unitName(): String = if (Glucose.useMmol(this)) "mmol/L" else "mg/dL"
    private fun speakLabel(): String =
        if (Glucose.speakOnOpen(this)) "Speak when opened from watch face: On" else "Speak when opened from watch face: Off"

    private fun doSave(source: SourceInfo, user: EditText, pass: EditText, region: String, result: TextView) {
        // The login is stored first, then the refresh below checks it against the service.
        Glucose.saveLogin(this, source.id, user.text.toString(), pass.text.toString(), region)
        result.text = "Checking…"
        scope.launch {
            try {
                // A successful refresh leaves the settings screen for the reading screen.
                Glucose.refresh(this@MainActivity, true, true)
                Glucose.updateWatchFace(this@MainActivity)
                showReading()
            } catch (e: Exception) {
                // Failure stays on settings with the exception's message, or a generic one if it
                // has none.
                result.text = e.message ?: "Could not log in"
            }
        }
    }

    // ---------- help screens for the separate watch-face app ----------

    private val watchFacePkg = "com.example.glucose.watchface"

    /**
     * getPackageInfo throws when the package is absent, which runCatching turns into false.
     */
    private fun faceInstalled(): Boolean =
        runCatching { packageManager.getPackageInfo(watchFacePkg, 0); true }.getOrDefault(false)

    private fun showFaceInfo(back: () -> Unit) {
        // Clears the Back route before returning so the next screen starts with none.
        val onBack: () -> Unit = { aboutBack = null; back() }
        aboutBack = onBack
        val layout = column()
        // Shows whether the companion package is installed and how to set up its complications.
        layout.addView(heading("ClearBG Watch Face", 20f))
        layout.addView(text("FREE", 22f, bold = true, color = 0xFF3DDC84.toInt()))
        if (faceInstalled()) {
            layout.addView(text("✓ Installed on this watch", 17f, bold = true, color = 0xFF3DDC84.toInt()))
        } else {
            layout.addView(para("Not installed yet. The ClearBG Installer app on your phone installs it for you."))
            layout.addView(para("Get the installer at sampleworks.example/clearbg"))
        }
        layout.addView(heading("To use it", 18f))
        layout.addView(para("1. Press and hold your watch face. Swipe to ClearBG and tap it."))
        layout.addView(para("2. Tap Customize: Complication 1 → Glucose chart, Complication 2 → Glucose."))
        layout.addView(button("Back") { onBack() })
        setContentView(scroll(layout))
    }

    /**
     * Shared exit from About that also clears the Back route.
     */
    private fun leaveAbout() { aboutBack = null; showSettings() }

    private fun heading(s: String, sp: Float = 20f) = text(s, sp, bold = true).apply {
        // Marked as a heading so screen readers can jump between sections.
        isAccessibilityHeading = true
        setPadding(0, dp(10), 0, dp(4))
    }

    // One body-text style for every paragraph, so the screen reads evenly.
    private fun para(s: String, sp: Float = 17f) = text(s, sp).apply {
        // Starts at the left edge, unlike text(), which centres.
        gravity = Gravity.START
        setLineSpacing(0f, 1.15f)
        setPadding(0, 0, 0, dp(8))
    }

    // About & Privacy: complete, readable here, no browser required.
    private fun showAbout() {
        // Back from About returns to settings.
        aboutBack = { leaveAbout() }
        // versionName can be missing; the line is then empty.
        val version = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull()
        val layout = column()
        layout.addView(heading("ClearBG Watch", 22f))
        layout.addView(text(if (version != null) "Version $version" else "", 16f, color = 0xFFC8C8C8.toInt()))
        layout.addView(text("Sample Works", 16f, color = 0xFFC8C8C8.toInt()))

        layout.addView(heading("Privacy in short"))
        layout.addView(para("Sample Works has no servers and never receives your glucose " +
            "readings or your login. No ads, no analytics, no tracking."))
        layout.addView(para("Your password or access token is encrypted on the watch."))
        layout.addView(para("Other information (your username or site address, settings and recent " +
            "readings) is kept in Android's private app storage on the watch."))
        layout.addView(para("The app communicates only with the glucose service you choose (Dexcom " +
            "Share or your Nightscout site), over secure HTTPS."))

        layout.addView(heading("Health notice"))
        layout.addView(para("ClearBG Watch is not a medical device. Readings can be late, missing or " +
            "wrong. Keep your CGM's own app on for alarms."))

        // The in-app policy works offline and without a browser; the web button may fail on
        // watches.
        layout.addView(button("Read full privacy policy") { showFullPolicy() })
        layout.addView(button("Open web version") { openPolicyWeb() })
        layout.addView(text("Questions: questions@sampleworks.example", 15f, color = 0xFFC8C8C8.toInt()).apply {
            setPadding(0, dp(8), 0, 0)
        })
        layout.addView(button("Back") { leaveAbout() })
        setContentView(scroll(layout))
    }

    // Full policy, read in-app from the bundled copy so it works with no connection
    // and on watches with no browser.
    private fun showFullPolicy() {
        // Back from the full policy returns to About, not settings.
        aboutBack = { showAbout() }
        val layout = column()
        // Each entry gives an optional heading and a body; the body is split at blank lines into
        // separate paragraphs.
        for ((head, body) in PRIVACY_POLICY) {
            if (head != null) layout.addView(heading(head))
            for (p in body.trim().split("\n\n")) layout.addView(para(p.trim()))
        }
        layout.addView(button("Back") { showAbout() })
        setContentView(scroll(layout))
    }

    private val privacyUrl = "https://sampleworks.example/glucose-privacy.html"

    // Hand the link to a real browser. Some watches have none at all, so the handler
    // is allowed to fail and we fall back to showing the address plainly.
    private fun openPolicyWeb() {
        // No browser, or a handler that refuses the intent, both lead to the plain-address screen.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl)))
        } catch (e: ActivityNotFoundException) {
            showNoBrowser()
        } catch (e: SecurityException) {
            showNoBrowser()
        }
    }

    private fun showNoBrowser() {
        // Back returns to About; the in-app policy stays reachable from here.
        aboutBack = { showAbout() }
        val layout = column()
        layout.addView(heading("No web browser on this watch"))
        layout.addView(text("Open this address on your phone:", 17f))
        layout.addView(text("sampleworks.example/\nglucose-privacy.html", 19f, bold = true).apply {
            setPadding(0, dp(10), 0, dp(10))
            // Spell it for TalkBack rather than reading slashes aloud.
            contentDescription = "sample works dot example slash glucose dash privacy dot html"
        })
        layout.addView(text("The full policy is also built into this app.", 15f, color = 0xFFC8C8C8.toInt()))
        layout.addView(button("Read full privacy policy") { showFullPolicy() })
        layout.addView(button("Back") { showAbout() })
        setContentView(scroll(layout))
    }

    // A label plus  −  and  +  buttons. Returns the panel and a function that
    // refreshes its label.
    private fun limitRow(label: () -> String, minus: () -> Unit, plus: () -> Unit,
                         onChange: () -> Unit): Pair<View, () -> Unit> {
        // Vertical box: bold label on top, a row of − and + below.
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, 0) }
        val text = text(label(), 16f, bold = true)
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        fun btn(t: String, desc: String, action: () -> Unit) = Button(this).apply {
            this.text = t; textSize = 22f
            contentDescription = desc
            // Each tap runs the change, redraws this label, then calls onChange so other labels
            // and the watch face follow.
            setOnClickListener { action(); text.text = label(); onChange() }
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(4); marginEnd = dp(4)
            }
        }
        // Uses the label text before the colon, e.g. "Low limit", so buttons announce "Lower Low
        // limit" and "Raise Low limit".
        val name = label().substringBefore(":")
        row.addView(btn("−", "Lower $name", minus))
        row.addView(btn("+", "Raise $name", plus))
        box.addView(text); box.addView(row)
        // The returned function lets callers redraw the label when something else changes, such as
        // the unit.
        return box to { text.text = label() }
    }


    /**
     * Converts dp to pixels, truncating: at density 1.5, dp(6) is 9 px; at 2.0, dp(8) is 16 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Standard screen column: centred children with extra padding at the bottom.
     */
    private fun column(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(24), dp(28), dp(24), dp(40))
    }

    // Wrap every setContentView in a scroller so the later controls can be reached
    // on a small screen.
    private fun scroll(child: View): ScrollView = ScrollView(this).apply {
        // isFillViewport stretches a short column to full height so the black background covers
        // the screen.
        setBackgroundColor(Color.BLACK)
        isFillViewport = true
        addView(child)
        requestFocus()
    }

    /**
     * Default text is white and centred on the black background.
     */
    private fun text(
        s: String, sp: Float, bold: Boolean = false, color: Int = Color.WHITE
    ): TextView = TextView(this).apply {
        text = s
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(color)
        gravity = Gravity.CENTER
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun button(s: String, onClick: () -> Unit): Button = Button(this).apply {
        text = s
        // Keeps labels in their written case instead of the platform's all-caps button style.
        isAllCaps = false
        textSize = 16f
        setOnClickListener { onClick() }
        // Full-width buttons with a small top gap so each is an easy touch target.
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(6) }
    }
}

// Sections of the privacy policy, in order, as header to text.
private val PRIVACY_POLICY: List<Pair<String, String>> = listOf(
    "ClearBG Watch Privacy Policy" to """
Harbor Tone Studio

Last updated: November 25, 2026

This Privacy Policy explains how the ClearBG Watch app for Wear OS and the ClearBG Watch Face (together, "the app") handle your information. The app is made by Jordan Sample, Harbor Tone Studio ("we", "us").
""",
    "The short version" to """
• Harbor Tone Studio has no servers and never receives your glucose readings or your login. We have no user accounts, no ads, no analytics and no tracking. The app does send your login and requests to the glucose service you choose, so it can read your readings.

• Your login and your glucose readings are stored only on your watch.

• Your password or access token is encrypted on the watch.

• The app connects only to the glucose service you choose (Dexcom Share, LibreLinkUp or your Nightscout site), over secure HTTPS, to read your own glucose numbers.

• ClearBG Watch is free. If you choose to make an optional donation, it is handled by Stripe. We receive your email address and donation details, but never your card number. Donations are never linked to your glucose readings.

• The ClearBG Installer on your phone keeps a few setup details only on your phone and sends nothing to us.
""",
    "What information the app handles" to """
To show your glucose, the app needs to sign in to the service you choose and keep a few recent readings. Everything below is stored in the app's private storage on your watch, which other apps cannot read.

Dexcom username
Why: To sign in to Dexcom Share
Stored: Private app storage on the watch
Sent: Only to Dexcom, to sign in

Dexcom password
Why: To sign in to Dexcom Share
Stored: Encrypted on the watch
Sent: Only to Dexcom, to sign in

Dexcom session ID (a temporary sign-in code Dexcom gives the app)
Why: So the app does not have to sign in for every reading
Stored: Private app storage on the watch
Sent: Only to Dexcom, to read your readings

Dexcom region (United States, outside the United States, or Japan)
Why: To use the right Dexcom server
Stored: Private app storage on the watch
Sent: Not sent

LibreLinkUp email
Why: To sign in to LibreLinkUp
Stored: Private app storage on the watch
Sent: Only to Abbott's LibreView service, to sign in

LibreLinkUp password
Why: To sign in to LibreLinkUp
Stored: Encrypted on the watch
Sent: Only to Abbott's LibreView service, to sign in

LibreLinkUp sign-in details (a temporary sign-in token and when it expires, the server region, a scrambled account ID and the ID of the person sharing with you)
Why: So the app does not have to sign in for every reading
Stored: Private app storage on the watch
Sent: Only to Abbott's LibreView service, to read your readings

Nightscout site address
Why: To know which Nightscout site to read
Stored: Private app storage on the watch
Sent: The app connects to this address

Nightscout access token or API secret (if your site needs one)
Why: To be allowed to read your Nightscout site
Stored: Encrypted on the watch
Sent: Only to your Nightscout site

Glucose readings: the number, the time and the trend arrow, for about the last 3 hours
Why: To show your glucose, the change and the 3-hour chart
Stored: Private app storage on the watch. Older readings are replaced as new ones arrive.
Sent: Never sent to Harbor Tone Studio. Shared only on your watch with watch faces where you add the ClearBG Watch complication.

Settings: which service you use, mg/dL or mmol/L, your low and high limits, that you accepted the health notice, and whether Demo mode is on, and whether to read the glucose aloud when the app is opened from the watch face
Why: To remember your choices
Stored: Private app storage on the watch
Sent: Not sent

The app does not ask for or use your location, contacts, camera, microphone, photos, files, the watch's health sensors, or any advertising ID. It uses internet access to reach your glucose service, plus standard Android background permissions so it can refresh your glucose about every 5 minutes, including after the watch restarts.
""",
    "Dexcom Share" to """
If you choose Dexcom, the app reads your glucose from Dexcom Share, the same service Dexcom's own "Follow" feature uses. Share must be turned on in your Dexcom app.

• The app sends your Dexcom username and password to Dexcom's Share server to sign in. Dexcom returns a session ID.

• The app then uses the session ID to ask Dexcom for your readings from the last 3 hours, about every 5 minutes.

• Depending on the region you pick, the app connects to share2.dexcom.com (United States), shareous1.dexcom.com (outside the United States) or share.dexcom.jp (Japan).

• Your glucose data is held by Dexcom under Dexcom's privacy policy. We do not receive it.

ClearBG Watch is not made by, affiliated with or endorsed by Dexcom, Inc.
""",
    "FreeStyle Libre (LibreLinkUp), beta" to """
If you choose FreeStyle Libre, the app reads your glucose through LibreLinkUp, Abbott's app for sharing Libre readings with followers. You sign in with a LibreLinkUp (follower) account that your Libre app shares with, not with your Libre app login.

• The app sends your LibreLinkUp email and password to Abbott's LibreView server (api.libreview.io, or the regional server it directs the app to, such as api-us.libreview.io) to sign in. The server returns a temporary sign-in token.

• The app then uses the token to ask for the readings shared with that account, about every 5 minutes, and keeps the ones from the last 3 hours.

• As LibreLinkUp requires, the app also sends a scrambled (SHA-256) form of your LibreLinkUp account ID with its requests.

• If more than one person shares with the same LibreLinkUp account, the app shows the first one.

• Your glucose data is held by Abbott under Abbott's privacy policy. We do not receive it.

• Libre support is in beta and may not work in every country.

ClearBG Watch is not made by, affiliated with or endorsed by Abbott. FreeStyle Libre and LibreLinkUp are trademarks of Abbott.
""",
    "Nightscout" to """
If you choose Nightscout, the app reads your glucose from the Nightscout site whose address you enter. Nightscout is open-source software that you, or someone you trust, runs.

• The app asks your site for its most recent readings (up to 48) and keeps the ones from the last 3 hours.

• If you enter an access token, the app includes it in its request so your site lets it read your readings. If your site rejects it, the app tries it as your site's API secret, which it sends as a hash (SHA-1), the way Nightscout expects.

• Because the access token is part of the web address the app requests, it may appear in your Nightscout server's logs, which whoever runs your site can see.

• Whoever runs your Nightscout site controls that data and its privacy. We have no access to your site.

ClearBG Watch is not made by, affiliated with or endorsed by the Nightscout project.
""",
    "Demo mode" to """
Demo mode shows simulated glucose readings created on your watch. They are SIMULATED — NOT REAL health data and must not be used for treatment.

• Demo mode does not use any account or internet connection, and nothing is sent.

• Simulated readings are not stored, and they are kept separate from your real readings.

• Turning Demo mode off returns to your saved glucose service.
""",
    "Encryption and security" to """
• On your watch: your Dexcom password, your LibreLinkUp password and your Nightscout access token or API secret are encrypted with AES-256 (GCM), using a key kept in your watch's secure Android Keystore. They are never stored as plain text.

• Other saved information (your Dexcom username, LibreLinkUp email or Nightscout site address, the temporary Dexcom session ID and LibreLinkUp sign-in details, your recent readings and your settings) is kept in the app's private storage. Android keeps this storage separate from other apps.

• Over the internet: the app connects only over encrypted HTTPS. Android blocks this app from using unencrypted connections.

• Backups: the app turns off Android's cloud backup, so its data is not copied to Google Drive by the app.
""",
    "Third parties and other connections" to """
We never receive your glucose readings or your glucose service login, and we do not sell or rent any of your information. The app sends information only in the ways listed below, each because you chose to use that feature. The app contains no advertising, analytics or crash-reporting software. These are the only outside parties involved:

• The glucose service you choose: Dexcom (Dexcom Share), Abbott (LibreLinkUp) or your own Nightscout site, as described above.

• Watch faces you choose: ClearBG Watch can show your glucose on a watch face as a "complication". When you add it to a watch face, including faces made by other developers, that watch face receives your current glucose number, trend and the 3-hour chart so it can display them. Only add it to watch faces you trust.

• Read aloud: when you tap the number to hear it, the app uses your watch's text-to-speech service to speak your glucose. That service is part of your watch's software, and its own privacy terms apply.

• GitHub: our website, including the installer download, is hosted by GitHub Pages (GitHub, Inc.). Like any website host, GitHub handles basic connection details, such as your IP address, to deliver pages and files, under the GitHub Privacy Statement.

• Stripe: if you choose to make an optional donation, Stripe processes it, as described in "Donations" below.
""",
    "Donations" to """
ClearBG Watch is free. You can download and use it without paying anything. If you choose to make an optional donation on our website, it is processed by Stripe, Inc.

• What you give Stripe: on Stripe's secure checkout page, you choose an amount and enter your email address and your payment details, such as your card number, expiry date and security code. Depending on your payment method, Stripe may also ask for your name, country or postal code.

• What we receive from Stripe: your email address, the name and billing details you entered, the amount, the date, and limited card details such as the card type and the last four digits. We never see or store your full card number.

• Why we use it: to give you a receipt, to help you if you contact us (for example, about a refund), and to keep the business and tax records the law requires.

• What we do not do: we do not sell or rent your donation information, we do not send you marketing emails unless you ask, and we never connect your donation to your glucose readings or login. Donating does not change how the app works, and the app on your watch does not send anything to us.

• Email: we write to you from contact@harbortone.example, which uses Google's Gmail service.

• Stripe's own policy: Stripe handles your payment details under the Stripe Privacy Policy, and also uses them to prevent fraud.

• Donations are not tax-deductible.
""",
    "The ClearBG Installer (on your phone)" to """
ClearBG Watch is not in the Play Store, so you install it with our ClearBG Installer app on your Android phone. The installer keeps only these things, and only on your phone:

• A pairing key it creates for itself, so your watch can recognize your phone when you install or update.

• Your watch's model and serial number, so it can label the right watch as "Your watch".

• Optional backup copies of the ClearBG Watch files in your phone's Downloads folder, only if you choose to save them.

The installer does not send any of this to Harbor Tone Studio or anyone else. It has no internet connection, analytics or ads. To find your watch, it listens for the announcements that devices on your own Wi-Fi network make, and it connects only to your watch.

On your watch, the installer only installs or updates ClearBG Watch and its watch face, after you confirm. It never removes apps or deletes data. After pairing, your watch keeps the installer in its list of paired devices, named "ClearBG Installer" (or "Glucose Glance Installer" if you paired with an earlier version).

To remove what the installer stored:

• On your phone: uninstall the installer app, and delete any backup copies from your Downloads folder.

• On your watch: go to Developer options → Wireless debugging → Paired devices → ClearBG Installer (or Glucose Glance Installer) → Forget. When setup is done, you can also turn off Wireless debugging.
""",
    "Keeping and deleting your information" to """
• Readings are kept for about 3 hours and replaced as new ones arrive.

• Changing your login in the app replaces your old login and clears the saved readings and session ID.

• To delete everything the app stored, uninstall the app, or clear its storage in your watch's settings (Settings → Apps → ClearBG → Storage → Clear data; the exact menu names can vary by watch).

• We never receive your glucose readings or login, so there is nothing of that kind for us to delete. To delete data held by Dexcom, Abbott or your Nightscout site, contact Dexcom, Abbott or whoever runs your site.

• If you donate, we keep your donation information for as long as we need it to help you and to keep the records the law requires (for tax records, this is usually several years). To ask what we hold about you, or to ask us to delete anything we are not required to keep, email us.
""",
    "Children" to """
The app is intended for adults and is not directed at children under 13. We do not knowingly collect information from children.
""",
    "Health notice" to """
ClearBG Watch is not a medical device. It shows a copy of readings from your glucose service, and those readings can be late, missing or wrong. Always keep your CGM's own app turned on for alarms, and do not make treatment decisions based on this app alone.
""",
    "Changes to this policy" to """
If we change this policy, we will update this page and the "Last updated" date. If a change affects how your information is handled, we will update the policy before the app changes.
""",
    "Contact" to """
Questions about privacy or about the app? Email us:

contact@harbortone.example

ClearBG Watch · Harbor Tone Studio

Copyright © 2026 Jordan Sample. All rights reserved.
"""
)
